/*
 * Saves the admin portlet's configuration. The `adminUserGroupIds` values from the form go into
 * the request's portlet preferences, and then the inherited configuration handling runs.
 */
package as.asac.portlet.contact.portlet.action;

import com.liferay.portal.kernel.portlet.ConfigurationAction;
import com.liferay.portal.kernel.portlet.DefaultConfigurationAction;
import com.liferay.portal.kernel.util.ParamUtil;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletConfig;
import javax.portlet.PortletPreferences;

import org.osgi.service.component.annotations.Component;

/**
 * Acción de configuracion de la portlet de Admin.
 *
 */

@Component(immediate = true, property = {
    "javax.portlet.name=contactadmin"
}, service = ConfigurationAction.class)
public class ContactAdminPortletConfigurationAction extends DefaultConfigurationAction {

    /**
     * Procesa la accion.
     * 
     * @param portletConfig
     * @param actionRequest
     * @param actionResponse
     * @throws Exception
     */ 
    @Override
    public void processAction(PortletConfig portletConfig, ActionRequest actionRequest,
	    ActionResponse actionResponse) throws Exception {

	// The preferences are taken from the action request itself, not looked up through a
	// `portletResource` parameter.
	PortletPreferences preferences = actionRequest.getPreferences();
	// Every submitted value is kept as a multi-valued preference.
	preferences.setValues("adminUserGroupIds",
		ParamUtil.getParameterValues(actionRequest, "adminUserGroupIds"));
	// Persists the new values before the parent class does its own handling.
	preferences.store();

	// Runs the inherited configuration processing after the custom values are stored.
	super.processAction(portletConfig, actionRequest, actionResponse);
    }
}
