/*
 * Registers the contact admin portlet as an OSGi panel app in the site-apps menu category, at
 * order 100. OSGi injects the portlet whose name matches the ID that getPortletId returns.
 * Visibility is left entirely to the base class.
 */
package as.asac.portlet.contact.application.list;

import as.asac.portlet.contact.constants.ContactAdminPortletKeys;

import com.liferay.application.list.BasePanelApp;
import com.liferay.application.list.PanelApp;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Portlet;
import com.liferay.portal.kernel.security.permission.PermissionChecker;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(
	immediate = true,
	property = {
		"panel.app.order:Integer=100",
		"panel.category.key=site-apps"
	},
	service = PanelApp.class
)
public class ContactAdminPortletPanelApp extends BasePanelApp {

	@Override
	public String getPortletId() {
		return ContactAdminPortletKeys.CONTACTADMIN;
	}

	// The target filter uses the same key as getPortletId, so the injected portlet is the one this
	// menu entry opens. unbind "-" means no unbind method is called.
	@Override
	@Reference(
		target = "(javax.portlet.name=" + ContactAdminPortletKeys.CONTACTADMIN + ")",
		unbind = "-"
	)
	public void setPortlet(Portlet portlet) {
		super.setPortlet(portlet);
	}
	
	// No extra permission check is added, so any user the base class allows sees the entry.
	@Override
	public boolean isShow(
            PermissionChecker permissionChecker, Group group)
        throws PortalException {

    return super.isShow(permissionChecker, group);
	}

}
