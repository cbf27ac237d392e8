/*
 * Checks a submitted contact held in a Consult against the portlet's field settings and returns
 * error keys, where an empty list means the contact passes. Each field reads a "…Show" and a
 * "…Required" preference. Name, surname, subject, address, query and mail default to true; phone,
 * mobile, document and enterprise default to false. The mail field also checks address format and,
 * when confirmationMail is set, a repeated address. The privacy check runs whatever the
 * preferences say.
 */
package as.asac.portlet.contact.validators;

import as.asac.portlet.contact.service.model.Consult;

import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.util.Validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.portlet.PortletPreferences;
import javax.servlet.http.HttpServletRequest;

public abstract class ValidateContact {
	
	public static List<String> validate(PortletPreferences preferences, Consult contact, String repeatmail, boolean confirmationMail, Locale locale, String organizationFriendlyURL, HttpServletRequest request){
		
		List<String> errors = new ArrayList<String>();
	
		// Boolean.valueOf is true only for "true" in any letter case, so a preference holding
		// "yes" or "1" turns the setting off.
		boolean nameRequired = Boolean.valueOf(preferences.getValue("nameRequired", "true"));
		boolean surnameRequired = Boolean.valueOf(preferences.getValue("surnameRequired", "true"));
		boolean subjectRequired = Boolean.valueOf(preferences.getValue("subjectRequired", "true"));
		boolean addressRequired = Boolean.valueOf(preferences.getValue("addressRequired", "true"));
		boolean phoneRequired = Boolean.valueOf(preferences.getValue("phoneRequired", "false"));
		boolean mobileRequired = Boolean.valueOf(preferences.getValue("mobileRequired", "false"));
		boolean documentRequired = Boolean.valueOf(preferences.getValue("documentRequired", "false"));
		boolean queryRequired = Boolean.valueOf(preferences.getValue("queryRequired", "true"));
		boolean mailRequired = Boolean.valueOf(preferences.getValue("mailRequired", "true"));
		boolean enterpriseRequired = Boolean.valueOf(preferences.getValue("enterpriseRequired", "false"));
		
		boolean nameShow = Boolean.valueOf(preferences.getValue("nameShow", "true"));
		boolean surnameShow = Boolean.valueOf(preferences.getValue("surnameShow", "true"));
		boolean subjectShow = Boolean.valueOf(preferences.getValue("subjectShow", "true"));
		boolean addressShow = Boolean.valueOf(preferences.getValue("addressShow", "true"));
		boolean phoneShow = Boolean.valueOf(preferences.getValue("phoneShow", "false"));
		boolean mobileShow = Boolean.valueOf(preferences.getValue("mobileShow", "false"));
		boolean documentShow = Boolean.valueOf(preferences.getValue("documentShow", "false"));
		boolean queryShow = Boolean.valueOf(preferences.getValue("queryShow", "true"));
		boolean mailShow = Boolean.valueOf(preferences.getValue("mailShow", "true"));
		boolean enterpriseShow = Boolean.valueOf(preferences.getValue("enterpriseShow", "false"));
		
		// A field is checked only when it is both shown and required. A value equal to the
		// localized default text counts as empty. That text is looked up under the
		// organizationFriendlyURL prefix plus "contact-default-…".
		if(nameShow && nameRequired){
			// With organizationFriendlyURL "/guest" the default-text key is
			// "/guestcontact-default-name". The two parts are joined with no separator, so the
			// prefix must carry any separator it needs.
			if(Validator.isNull(contact.getName()) || Validator.equals(contact.getName(), LanguageUtil.get(request, organizationFriendlyURL + "contact-default-name"))){
				errors.add("contact-error-name");
			}
		}
		
		if(surnameShow && surnameRequired){
			if(Validator.isNull(contact.getSurname()) || Validator.equals(contact.getSurname(), LanguageUtil.get(request, organizationFriendlyURL + "contact-default-surname"))){
				errors.add("contact-error-surname");
			}
		}
		
		if(phoneShow && phoneRequired){
			if(Validator.isNull(contact.getPhone()) && phoneRequired || Validator.equals(contact.getPhone(), LanguageUtil.get(request, organizationFriendlyURL + "contact-default-phone")) && phoneRequired){
				errors.add("contact-error-phone");
			}
		}
		
		if(mobileShow && mobileRequired){
			if(Validator.isNull(contact.getMobile()) && mobileRequired || Validator.equals(contact.getMobile(), LanguageUtil.get(request, organizationFriendlyURL + "contact-default-mobile")) && mobileRequired){
				errors.add("contact-error-mobile");
			}
		}
		
		if(documentShow && documentRequired){
			if(Validator.isNull(contact.getDocument()) && documentRequired || Validator.equals(contact.getDocument(), LanguageUtil.get(request, organizationFriendlyURL + "contact-default-document")) && documentRequired){
				errors.add("contact-error-document");
			}
		}
		
		if(addressShow && addressRequired){
			if(Validator.isNull(contact.getAddress()) || Validator.equals(contact.getAddress(), LanguageUtil.get(request, organizationFriendlyURL + "contact-default-address"))){
				errors.add("contact-error-address");
			}
		}
		
		// The first two mail errors exclude each other. A missing or default-text address gives
		// contact-error-mail and skips the format check; otherwise an address failing
		// Validator.isEmailAddress gives contact-error-notvalidmail.
		if(mailShow && mailRequired){
			if(Validator.isNull(contact.getMail()) || Validator.equals(contact.getMail(), LanguageUtil.get(request, organizationFriendlyURL + "contact-default-mail"))){
				errors.add("contact-error-mail");

			} else if(!Validator.isEmailAddress(contact.getMail())){
				errors.add("contact-error-notvalidmail");
			}
			// The repeat checks run only inside the mail block, so when mail is hidden or optional
			// no confirmation is needed, even with confirmationMail true. They do not depend on
			// the first address: an empty mail and an empty repeat give both contact-error-mail
			// and contact-error-repeat-mail.
			if(confirmationMail){
				if(Validator.isNull(repeatmail)){
					errors.add("contact-error-repeat-mail");
				} else if(!Validator.isEmailAddress(repeatmail)){
					errors.add("contact-error-notvalidrepeatmail");
				}
				// A mismatch is reported only when both addresses are present, so a missing repeat
				// yields contact-error-repeat-mail without contact-error-distinctmail.
				if(Validator.isNotNull(contact.getMail()) && Validator.isNotNull(repeatmail) && !Validator.equals(contact.getMail(), repeatmail)){
					errors.add("contact-error-distinctmail");
				}
			}
		}
		
		if(enterpriseShow && enterpriseRequired){
			if(Validator.isNull(contact.getEnterprise()) && enterpriseRequired || Validator.equals(contact.getEnterprise(), LanguageUtil.get(request, organizationFriendlyURL + "contact-default-enterprise")) && enterpriseRequired){
				errors.add("contact-error-enterprise");
			}
		}
		
		if(subjectShow && subjectRequired){
			if(Validator.isNull(contact.getSubject()) || Validator.equals(contact.getSubject(), LanguageUtil.get(request, organizationFriendlyURL + "contact-default-subject"))){
				errors.add("contact-error-subject");
			}
		}
		
		if(queryShow && queryRequired){
			if(Validator.isNull(contact.getQuery()) || Validator.equals(contact.getQuery(), LanguageUtil.get(request, organizationFriendlyURL + "contact-default-query"))){
				errors.add("contact-error-query");
			}
		}
		
		// No preference can switch this check off: a consult whose privacy flag is false always
		// gets contact-error-privacy.
		if(Validator.equals(contact.getPrivacy(), false)){
			errors.add("contact-error-privacy");
		}
		
		// Keys follow the order of the checks: name, surname, phone, mobile, document, address,
		// mail, enterprise, subject, query, then privacy.
		return errors;
	}

}
