/*
 * Checks that the five preferences the mail methods read (mailfrom, mailto, domain, title and
 * template) are set. It adds one "admin-config-error-" key per missing value, in that order, and
 * an empty list means the configuration is complete.
 */
package as.asac.portlet.contact.validators;

import com.liferay.petra.string.StringPool;
import com.liferay.portal.kernel.util.Validator;

import java.util.ArrayList;
import java.util.List;

import javax.portlet.PortletPreferences;

public class ValidateAdminConfig {

	public static List<String> validate(PortletPreferences prefs){
		
		List<String> errors = new ArrayList<String>();
		
		// A preference absent from prefs falls back to blank, which Validator.isNull treats as
		// missing.
		if(Validator.isNull(prefs.getValue("mailfrom", StringPool.BLANK))){
			errors.add("admin-config-error-mailfrom");
		}
		
		if(Validator.isNull(prefs.getValue("mailto", StringPool.BLANK))){
			errors.add("admin-config-error-mailto");
		}
		
		if(Validator.isNull(prefs.getValue("domain", StringPool.BLANK))){
			errors.add("admin-config-error-domain");
		}
		
		if(Validator.isNull(prefs.getValue("title", StringPool.BLANK))){
			errors.add("admin-config-error-title");
		}

		if(Validator.isNull(prefs.getValue("template", StringPool.BLANK))){
			errors.add("admin-config-error-template");
		}
		
		return errors;
	}

}
