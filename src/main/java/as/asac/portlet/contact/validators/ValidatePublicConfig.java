/*
 * Makes the five checks shared with the other config validators and also requires the "body-admin"
 * and "body-client" preferences. It returns one "config-error-" key per missing value, in check
 * order, and an empty list means all seven are set.
 */
package as.asac.portlet.contact.validators;

import com.liferay.petra.string.StringPool;
import com.liferay.portal.kernel.util.Validator;

import java.util.ArrayList;
import java.util.List;

import javax.portlet.PortletPreferences;

public class ValidatePublicConfig {

	public static List<String> validate(PortletPreferences prefs){
		
		List<String> errors = new ArrayList<String>();
		
		if(Validator.isNull(prefs.getValue("mailfrom", StringPool.BLANK))){
			errors.add("config-error-mailfrom");
		}
		
		if(Validator.isNull(prefs.getValue("mailto", StringPool.BLANK))){
			errors.add("config-error-mailto");
		}
		
		if(Validator.isNull(prefs.getValue("domain", StringPool.BLANK))){
			errors.add("config-error-domain");
		}
		
		if(Validator.isNull(prefs.getValue("title", StringPool.BLANK))){
			errors.add("config-error-title");
		}
		
		if(Validator.isNull(prefs.getValue("template", StringPool.BLANK))){
			errors.add("config-error-template");
		}
		
		// The keys for these two extra checks are config-error-admin and config-error-client; they
		// drop the "body-" part of the preference name.
		if(Validator.isNull(prefs.getValue("body-admin", StringPool.BLANK))){
			errors.add("config-error-admin");
		}
		
		if(Validator.isNull(prefs.getValue("body-client", StringPool.BLANK))){
			errors.add("config-error-client");
		}
		
		return errors;
	}
}
