package as.asac.portlet.contact.util;

import as.asac.portlet.contact.service.model.Consult;

import com.liferay.portal.kernel.captcha.CaptchaException;
import com.liferay.portal.kernel.captcha.CaptchaUtil;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.EmailAddress;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Organization;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.model.UserGroup;
import com.liferay.portal.kernel.service.EmailAddressLocalServiceUtil;
import com.liferay.portal.kernel.service.UserGroupLocalServiceUtil;
import com.liferay.portal.kernel.service.UserLocalServiceUtil;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.Validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.portlet.PortletConfig;
import javax.portlet.PortletPreferences;
import javax.portlet.PortletRequest;

public class ContactUtil {

    private static Log log = LogFactoryUtil.getLog(ContactUtil.class);

    /**
     * Obtiene un label según el tipo que le introducimos
     *
     * @param type
     * @return
     */
    public static String getTypeLabel(int type) {
	// Types other than 0, 1 or 2 get "" instead of a language key.
	String typeLabel = "";

	switch (type) {
	case 0:
	    typeLabel = "contact-label-consult";
	    break;
	case 1:
	    typeLabel = "contact-label-suggestion";
	    break;
	case 2:
	    typeLabel = "contact-label-claim";
	    break;
	default:
	    break;
	}
	return typeLabel;
    }
    
    /**
     * Obtiene los emails de un grupo de Usuario
     *
     * @param uuid
     * @return
     */
    public static String[] getEmailsUserGroup(String uuid, long companyId, boolean sendToUsersGroup) {
	// An unknown UUID gives an empty array. The group's "email" custom field takes precedence, and
	// the description is used only when that field is empty.
	String[] emails = new String[0];
	UserGroup userGroup = UserGroupLocalServiceUtil.fetchUserGroupByUuidAndCompanyId(uuid, companyId);
	if (Validator.isNotNull(userGroup)) {
	    // El grupo de usuarios tiene campo personalizado email?
	    String email = (userGroup.getExpandoBridge().hasAttribute("email"))
		    ? (String) userGroup.getExpandoBridge().getAttribute("email") : "";
	    // Extraemos el email de la descripción
	    if (Validator.isNull(email) && Validator.isNotNull(userGroup.getDescription())) {
		email = userGroup.getDescription();
	    }
	    if (Validator.isNotNull(email)) {
		for (String em : email.split(",")) {
		    emails = ArrayUtil.append(emails, em);
		}
	    }
	    // Member addresses are appended after the group's own, and duplicates are kept.
	    if (sendToUsersGroup) {
		// Se añaden también los emails de los usuarios del grupo de usuarios
		List <User> users = UserLocalServiceUtil.getUserGroupUsers(userGroup.getUserGroupId());
		for (User user : users) {
		    emails = ArrayUtil.append(emails, user.getEmailAddress());
		}
	    }
	}
	
	return emails;
    }
    
    /**
     * Limpia los campos que no se relevantes, si mantienen el valor por defecto
     *
     * @param preferences
     * @param consult
     * @param locale
     * @param organizationFriendlyURL
     * @param portletConfig
     * @return
     */
    public static Consult cleanDefaults(PortletPreferences preferences, Consult consult, Locale locale,
	    String organizationFriendlyURL, PortletConfig portletConfig) {
	// The placeholder texts come from language keys prefixed with organizationFriendlyURL, for
	// example "org1-" gives "org1-contact-default-name". A field equal to its localized
	// placeholder counts as not entered and is cleared.
	if (Validator.equals(consult.getName(), LanguageUtil.get(locale, organizationFriendlyURL + "contact-default-name"))) {
	    consult.setName("");
	}
	if (Validator.equals(consult.getSurname(), LanguageUtil.get(locale, organizationFriendlyURL + "contact-default-surname"))) {
	    consult.setSurname("");
	}
	if (Validator.equals(consult.getPhone(), LanguageUtil.get(locale, organizationFriendlyURL + "contact-default-phone"))) {
	    consult.setPhone("");
	}
	if (Validator.equals(consult.getMobile(), LanguageUtil.get(locale, organizationFriendlyURL + "contact-default-mobile"))) {
	    consult.setMobile("");
	}
	if (Validator.equals(consult.getDocument(), LanguageUtil.get(locale, organizationFriendlyURL + "contact-default-document"))) {
	    consult.setDocument("");
	}
	if (Validator.equals(consult.getAddress(), LanguageUtil.get(locale, organizationFriendlyURL + "contact-default-address"))) {
	    consult.setAddress("");
	}
	if (Validator.equals(consult.getMail(), LanguageUtil.get(locale, organizationFriendlyURL + "contact-default-mail"))) {
	    consult.setMail("");
	}
	if (Validator.equals(consult.getSubject(), LanguageUtil.get(locale, organizationFriendlyURL + "contact-default-subject"))) {
	    consult.setSubject("");
	}
	if (Validator.equals(consult.getQuery(), LanguageUtil.get(locale, organizationFriendlyURL + "contact-default-query"))) {
	    consult.setQuery("");
	}
	
	return consult;
    }
    
    /**
     * Obtiene la dirección completa con todos los campos relevantes para la dirección
     * @param consult
     * @return
     */
    public static String getFullAddress(Consult consult) {
	String fullAddress = "";
	if (Validator.isNotNull(consult.getAddress())) {
	    // StringUtil.add appends the value followed by the delimiter, which leaves a trailing
	    // space. The number and floor are added even when equal to a word already there.
	    fullAddress = StringUtil.add(fullAddress, consult.getAddress(), " ");
	}
	if (Validator.isNotNull(consult.getNumber())) {
	    fullAddress = StringUtil.add(fullAddress, consult.getNumber(), " ", true);
	}
	if (Validator.isNotNull(consult.getFloorGate())) {
	    fullAddress = StringUtil.add(fullAddress, consult.getFloorGate(), " ", true);
	}
	// Removes that trailing space, so "Main St", "5" and "2B" become "Main St 5 2B"; empty parts
	// are left out.
	fullAddress = StringUtil.replaceLast(fullAddress, " ", "");
	
	return fullAddress;
    }
    
    /**
     * Chequear el captcha, si se produce algún error de validación, se añade un mensaje de error.
     *
     * @param request
     * @return
     */
    public static List<String> checkCaptcha(PortletRequest request) {
	
	// An empty list means the captcha passed. Only CaptchaException is turned into an error key.
	List<String> errors = new ArrayList<String>();
	
	try {
	    CaptchaUtil.check(request);
	} catch (CaptchaException e) {
	    log.debug(e);
	    errors.add("contact-error-captcha");
	}
	
	return errors;
    }
    
    /**
     * Obtener el email del contenido donde se encuentra la portlet
     *
     * @param group
     * @return
     */
    public static String getEmail(Group group) {
	String email = "";
	// Only organization sites have an address; other groups give "". If several addresses are
	// primary, the last one wins.
	if (group.isOrganization()) {
	    try {
		List<EmailAddress> emails = EmailAddressLocalServiceUtil
			.getEmailAddresses(group.getCompanyId(), Organization.class.getName(),
				group.getOrganizationId());
		
		for (EmailAddress e : emails) {
		    if (e.isPrimary()) {
			email = e.getAddress();
		    }
		}
	    } catch (SystemException e) {
		log.error(e);
	    }
	}
	
	return email;
    }
    
    /**
     * Obtener el email desde un grupo de usuario.
     *
     * @param userGroup
     * @return
     */
    public static String getUserGroupEmail(UserGroup userGroup) {
	// The "email" custom field takes precedence over the description. A null group gives "", and
	// the result is a single merged string.
	String[] emails = new String[0];
	if (Validator.isNotNull(userGroup)) {
	    if (userGroup.getExpandoBridge().hasAttribute("email")
		    && Validator.isNotNull(userGroup.getExpandoBridge().getAttribute("email"))) {
		String email = (String)userGroup.getExpandoBridge().getAttribute("email");
		emails = ArrayUtil.append(emails, email);
	    } else if (Validator.isNotNull(userGroup.getDescription())) {
		emails = ArrayUtil.append(emails, userGroup.getDescription());
	    }
	}
	
	return StringUtil.merge(emails);
	
    }
}
