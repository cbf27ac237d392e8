/*
 * Saves the web portlet's configuration. It loads the setup preferences of the portlet named by
 * the `portletResource` parameter. When the command is `update`, it writes the localized values of
 * `subjectPreference` and `dataProtection` into those preferences and stores them. The inherited
 * configuration handling runs in every case.
 */
package as.asac.portlet.contact.portlet.action;

import com.liferay.portal.kernel.portlet.ConfigurationAction;
import com.liferay.portal.kernel.portlet.DefaultConfigurationAction;
import com.liferay.portal.kernel.portlet.PortletPreferencesFactoryUtil;
import com.liferay.portal.kernel.util.LocalizationUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.Validator;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletConfig;
import javax.portlet.PortletPreferences;

import org.osgi.service.component.annotations.Component;

/**
 * Acción de configuracion de la portlet web.
 *
 */

@Component(immediate = true, property = {
    "javax.portlet.name=contactweb"
}, service = ConfigurationAction.class)
public class ContactWebPortletConfigurationAction extends DefaultConfigurationAction {

    /**
     * Procesa la accion
     * 
     * @param portletConfig
     * @param actionRequest
     * @param actionResponse
     * @throws Exception
     */
    @Override
    public void processAction(PortletConfig portletConfig, ActionRequest actionRequest,
	    ActionResponse actionResponse) throws Exception {

	// Identifies the portlet whose configuration is being edited. Its setup preferences are loaded
	// from this value.
	String portletResource = ParamUtil.getString(actionRequest, "portletResource");
	// Only the value `update` leads to saving. Any other value, including an empty one, goes
	// straight to the parent handling.
	String cmd = ParamUtil.getString(actionRequest, "cmd");

	PortletPreferences preferences = PortletPreferencesFactoryUtil
		.getPortletSetup(actionRequest, portletResource);

	// Without this check the localized values would be overwritten on every submission.
	if (Validator.equals(cmd, "update")) {
	    // Reads one request parameter per language, named with the key followed by the language
	    // id, and sets them as localized values of that preference.
	    LocalizationUtil.setLocalizedPreferencesValues(actionRequest, preferences, "subjectPreference");
	    LocalizationUtil.setLocalizedPreferencesValues(actionRequest, preferences, "dataProtection");
	    // A single store call persists both localized preferences together.
	    preferences.store();
	}

	super.processAction(portletConfig, actionRequest, actionResponse);
    }
}
