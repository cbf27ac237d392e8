/*
 * A Liferay MVC contact-form portlet. doView picks which JSP to show from the "display"
 * preference. addContact builds a Consult from form parameters and preferences, runs
 * ContactUtil.cleanDefaults and ValidateContact, and on failure hands errors and the half-filled
 * Consult back to the page. On success it stores any uploaded file, collects distinct recipient
 * addresses, sends admin and client mails through mailSend, saves the Consult and redirects.
 * serveResource only serves the captcha image that the form's captcha check relies on.
 */
package as.asac.portlet.contact.portlet;

import as.asac.portlet.contact.service.model.Consult;
import as.asac.portlet.contact.service.service.ConsultLocalServiceUtil;
import as.asac.portlet.contact.util.ContactUtil;
import as.asac.portlet.contact.validators.ValidateContact;

import com.liferay.asset.kernel.service.AssetCategoryLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetVocabularyLocalServiceUtil;
import com.liferay.counter.kernel.service.CounterLocalServiceUtil;
import com.liferay.document.library.kernel.model.DLFolderConstants;
import com.liferay.mail.kernel.model.MailMessage;
import com.liferay.mail.kernel.service.MailServiceUtil;
import com.liferay.petra.content.ContentUtil;
import com.liferay.portal.kernel.captcha.CaptchaUtil;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Repository;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCPortlet;
import com.liferay.portal.kernel.portletfilerepository.PortletFileRepositoryUtil;
import com.liferay.portal.kernel.repository.model.FileEntry;
import com.liferay.portal.kernel.repository.model.Folder;
import com.liferay.portal.kernel.service.ClassNameLocalServiceUtil;
import com.liferay.portal.kernel.service.GroupLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.servlet.SessionErrors;
import com.liferay.portal.kernel.template.StringTemplateResource;
import com.liferay.portal.kernel.template.Template;
import com.liferay.portal.kernel.template.TemplateManagerUtil;
import com.liferay.portal.kernel.template.TemplateResource;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.upload.UploadPortletRequest;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.DateFormatFactoryUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.HtmlUtil;
import com.liferay.portal.kernel.util.JavaConstants;
import com.liferay.portal.kernel.util.LocalizationUtil;
import com.liferay.portal.kernel.util.MimeTypesUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.StringUtil_IW;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.Validator_IW;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeUtility;
import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.Portlet;
import javax.portlet.PortletConfig;
import javax.portlet.PortletException;
import javax.portlet.PortletPreferences;
import javax.portlet.ProcessAction;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.osgi.service.component.annotations.Component;

/**
 * Registered at startup as an OSGi Portlet service named contactweb. It cannot be placed twice on
 * a page, and its view, config template and resource bundle come from these properties.
 */
@Component( 
        immediate = true, 
        property = { 
                "com.liferay.portlet.display-category=Asac", 
                "com.liferay.portlet.instanceable=false", 
                "com.liferay.portlet.header-portlet-css=/css/main.css",
                "javax.portlet.init-param.template-path=/", 
                "javax.portlet.init-param.view-template=/contactportlet/view.jsp",
                "javax.portlet.init-param.config-template=/contactportlet/config.jsp", 
                "javax.portlet.name=contactweb",
                "javax.portlet.resource-bundle=content.Language", 
                "javax.portlet.security-role-ref=power-user,user"
        }, 
        service = Portlet.class 
        )
public class ContactWebPortlet extends MVCPortlet{
	private Log log = LogFactoryUtil.getLog(ContactWebPortlet.class);
	private String[] displays = new String[0];
	
    @Override
	public void doView(final RenderRequest renderRequest, final RenderResponse renderResponse) throws IOException, PortletException {
		PortletPreferences preferences = renderRequest.getPreferences();
		String display = preferences.getValue("display", "");
		if (log.isDebugEnabled()) {
			log.debug("Display:" + display);
		}
		if (!Validator.isNull(display)) {
			getPortletContext().getRequestDispatcher("/contactportlet/displays/" + display + ".jsp").include(renderRequest, renderResponse);
		}
		else {
			getPortletContext().getRequestDispatcher("/contactportlet/view.jsp").include(renderRequest, renderResponse);
		}
	}
	
	// Handles the form's "addContact" action. Nothing is saved or mailed unless validation, and
	// captcha when enabled, produce no errors.
	@ProcessAction(name="addContact")
	public void addContact(final ActionRequest actionRequest, final ActionResponse actionResponse) throws Exception {
		ThemeDisplay themeDisplay = (ThemeDisplay)actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long groupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		long userId = themeDisplay.getUserId();
		String layoutUuid = themeDisplay.getLayout().getUuid();
		User user = themeDisplay.getUser();
		String userName = user.getScreenName();
		String urlBase = themeDisplay.getPortalURL();
		Locale locale = actionRequest.getLocale();
		PortletConfig portletConfig = (PortletConfig)actionRequest.getAttribute(JavaConstants.JAVAX_PORTLET_CONFIG);
		String portletId = (String)actionRequest.getAttribute(WebKeys.PORTLET_ID);
		// The pattern yyyyMMddHHmmss, in the user's time zone, is used only to stamp uploaded file
		// names so repeated uploads of the same name differ.
		DateFormat format = DateFormatFactoryUtil.getSimpleDateFormat("yyyyMMddHHmmss", locale);
		format.setTimeZone(themeDisplay.getTimeZone());
		HttpServletRequest httpServletRequest = PortalUtil.getHttpServletRequest(actionRequest);
		PortletPreferences preferences = actionRequest.getPreferences();
		// Mail confirmation defaults to on and captcha to off when the preferences are unset.
		boolean confirmationMail = GetterUtil.getBoolean(preferences.getValue("confirmation-mail", "true"), true);
		boolean captcha = GetterUtil.getBoolean(preferences.getValue("captcha", "false"));
		// The subject is configured per language. When the current language has a non-empty value
		// it replaces whatever subject the user typed (see the branch below).
		String xmlValuesSubject = LocalizationUtil.getLocalizationXmlFromPreferences(preferences, actionRequest, "subjectPreference");
		String defaultValueSubject = LocalizationUtil.getLocalization(xmlValuesSubject, themeDisplay.getLanguageId());
		String mailto = preferences.getValue("mailto", "");
		// The configured user groups are a comma-separated list. They are consulted only when the
		// request carries no "recipients" value.
		String[] userGroups = StringUtil.split(preferences.getValue("userGroups", ""));
		boolean sendToUsersGroup = GetterUtil.getBoolean(preferences.getValue("sendToUsersGroup", "false"),false);
		
		int type = ParamUtil.getInteger(actionRequest, "type");
		String name = ParamUtil.getString(actionRequest, "name");
		String surname = ParamUtil.getString(actionRequest, "surname");
		String document = ParamUtil.getString(actionRequest, "document");
		String phone = ParamUtil.getString(actionRequest, "phone");
		String mobile = ParamUtil.getString(actionRequest, "mobile");
		String address = ParamUtil.getString(actionRequest, "address");
		String mail = ParamUtil.getString(actionRequest, "mail");
		String repeatMail = ParamUtil.getString(actionRequest, "repeat-mail");
		String subject = ParamUtil.getString(actionRequest, "subject");
		String query = ParamUtil.getString(actionRequest, "query");
		boolean privacy = ParamUtil.getBoolean(actionRequest, "privacy");
		
		String renderUrl = ParamUtil.getString(actionRequest, "renderUrl");
		String userAttached =  ParamUtil.getString(actionRequest, "userAttached");
		String number = ParamUtil.getString(actionRequest, "number");
		String floorGate = ParamUtil.getString(actionRequest, "floorgate");
		String location = ParamUtil.getString(actionRequest, "location");
		String cp = ParamUtil.getString(actionRequest, "cp");
		String province = ParamUtil.getString(actionRequest, "province");
		int typeResponse = ParamUtil.getInteger(actionRequest, "type-response");
		String dataResponse = ParamUtil.getString(actionRequest, "data-response");
		String languageResponse = ParamUtil.getString(actionRequest, "language-response");
		String recipients = ParamUtil.getString(actionRequest, "recipients");
		String enterprise = ParamUtil.getString(actionRequest, "enterprise");
		String[] categorization =  ParamUtil.getStringValues(actionRequest, "categorization");
		
		// The query is HTML-escaped once here, so both the stored Consult and the mail templates
		// receive escaped text.
		query = HtmlUtil.escape(query);
		
		// The id comes from the portal counter. The Consult exists only in memory until addConsult
		// at the end of the success path, so a failed validation leaves nothing in the database.
		Consult consult = ConsultLocalServiceUtil.createConsult(CounterLocalServiceUtil.increment());
		
		consult.setType(type);
		consult.setName(name);
		consult.setSurname(surname);
		consult.setDocument(document);
		consult.setPhone(phone);
		consult.setMobile(mobile);
		consult.setAddress(address);
		consult.setNumber(number);
		consult.setFloorGate(floorGate);
		consult.setUserAttached(userAttached);
		consult.setLocation(location);
		consult.setCp(cp);
		consult.setProvince(province);
		consult.setMail(mail);
		consult.setLayoutUuid(layoutUuid);
		consult.setEnterprise(enterprise);
		consult.setCategorization(StringUtil.merge(categorization));
		consult.setTypeResponse(typeResponse);
		consult.setDataResponse(dataResponse);
		// With no language chosen in the form, the page locale's string form is stored, such as
		// "en_US".
		if(Validator.isNull(languageResponse)) {
			languageResponse = themeDisplay.getLocale().toString();
		}
		consult.setLanguageResponse(languageResponse);
		
		if(Validator.isNotNull(defaultValueSubject) && !defaultValueSubject.equalsIgnoreCase("")) {
			consult.setSubject(defaultValueSubject);
		}else {
			consult.setSubject(subject);
		}
		consult.setQuery(query);
		consult.setPrivacy(privacy);
		consult.setRead(false);
		// A new consult always starts unread, with no response and identical create and modified
		// times.
		consult.setResponse(null);
		consult.setCreateDate(new Date());
		consult.setModifiedDate(new Date());
		consult.setCompanyId(companyId);
		consult.setGroupId(groupId);
		consult.setUserId(userId);
		consult.setUserName(userName);
		
		if (log.isDebugEnabled()) {
			log.debug("privacy: "+privacy);
		}
		
		// The preference string defaults to "true". The false fallback of getBoolean applies only
		// when a stored value cannot be parsed.
		boolean language = GetterUtil.getBoolean(preferences.getValue("language", "true"), false);
		String organizationFriendlyURL = "";
		
		// The prefix is the last path segment of the scope group's friendly URL plus a hyphen. For
		// example, "/guest" gives "guest-". It is passed to cleanDefaults and validate, and stays
		// empty when the preference is off.
		if(language) {
			organizationFriendlyURL = GroupLocalServiceUtil.getGroup(themeDisplay.getScopeGroupId()).getFriendlyURL();
			organizationFriendlyURL = StringUtil.extractLast(organizationFriendlyURL, "/");
			organizationFriendlyURL = organizationFriendlyURL + "-";
		}
		// cleanDefaults returns the Consult that every later step uses, so its result must replace
		// the local reference.
		consult = ContactUtil.cleanDefaults(preferences,consult,locale,organizationFriendlyURL, portletConfig);
		
		List<String> errors = ValidateContact.validate(preferences,consult,repeatMail,confirmationMail,locale,organizationFriendlyURL, httpServletRequest);
		
		// Captcha errors are appended to the list returned by validate, so that list must be
		// mutable.
		if (captcha) {
			errors.addAll(ContactUtil.checkCaptcha(actionRequest));
		}
		// Each error string is added as a SessionErrors key. The Consult and repeat-mail value are
		// put on the request so the view can refill the form.
		if(errors.size() > 0) {
			for(String error : errors) {
				if (log.isDebugEnabled()) {
					log.debug("error: "+error);
				}
				SessionErrors.add(actionRequest, error);
			}
			actionRequest.setAttribute("contact", consult);
			actionRequest.setAttribute("repeatMail",repeatMail);
		}
		else{
			// The upload is read only after validation passes. The text "userAttached" parameter
			// set earlier is overwritten by the stored file's id on success.
			UploadPortletRequest uploadRequest = PortalUtil.getUploadPortletRequest(actionRequest);
			String sourceFileName = uploadRequest.getFileName("userAttached");
			File file = uploadRequest.getFile("userAttached");
			// Only a non-empty file with a non-empty original name is stored.
			if (Validator.isNotNull(file) && file.length() > 0) {
				try {
					if (!Validator.equals(sourceFileName, "") && !Validator.equals(sourceFileName, null)) {
						String mimeType = MimeTypesUtil.getContentType(file);
						// The timestamp goes before the extension: "report.pdf" becomes
						// "report-<yyyyMMddHHmmss>.pdf". A name with no dot keeps its full name
						// and ends with a bare dot.
						String fileName = StringUtils.substringBeforeLast(sourceFileName, ".");
						fileName = fileName + "-" + format.format(new Date()) + "." + StringUtils.substringAfterLast(sourceFileName, ".");
						
						ServiceContext serviceContext = new ServiceContext();
						serviceContext.setAddGroupPermissions(true);
						serviceContext.setAddGuestPermissions(false);
						
						// Files go into the portlet's repository for this group, in a folder named
						// by the page's layout UUID under the root. The entry is tied to the
						// Consult class name.
						Repository repo = PortletFileRepositoryUtil.addPortletRepository(groupId, portletId, serviceContext);
						Folder carpeta = PortletFileRepositoryUtil.addPortletFolder(userId, repo.getRepositoryId(), DLFolderConstants.DEFAULT_PARENT_FOLDER_ID, layoutUuid, serviceContext);
						FileEntry fileEntry = PortletFileRepositoryUtil.addPortletFileEntry(groupId, userId, Consult.class.getName(), ClassNameLocalServiceUtil.getClassNameId(Consult.class.getName()), portletId, carpeta.getFolderId(), file, fileName, mimeType, false);
						consult.setUserAttached(String.valueOf(fileEntry.getFileEntryId()));
					}
				}
				catch (Exception e) {
					e.printStackTrace();
					consult.setUserAttached("");
				}
			}
			
			// Addresses are gathered in order and duplicates are skipped: first the configured
			// mailto list, then either the request's recipients or the configured user groups.
			String[] addressee = new String[0];
			
			String[] mailsTo = StringUtil.split(mailto);
			for(String to : mailsTo) {
				if(!ArrayUtil.contains(addressee, to)) {
					addressee=ArrayUtil.append(addressee, to);
				}
			}
			
			// A non-empty "recipients" parameter takes the place of the configured user groups.
			// The two sources are never both used.
			if(Validator.isNotNull(recipients)) {
				String[] emails = ContactUtil.getEmailsUserGroup(recipients, companyId, sendToUsersGroup);
				
				if(Validator.isNotNull(emails) && (!ArrayUtil.isEmpty(emails))) {
					for(String email : emails) {
						if(!ArrayUtil.contains(addressee, email)) {
							addressee=ArrayUtil.append(addressee, email);
						}
					}
				}
			}else if (Validator.isNotNull(userGroups) && (!ArrayUtil.isEmpty(userGroups))) {
				for(String userGroup : userGroups) {
					String[] emails = ContactUtil.getEmailsUserGroup(userGroup, companyId, sendToUsersGroup);
					
					if(Validator.isNotNull(emails) && (!ArrayUtil.isEmpty(emails))) {
						for(String email : emails) {
							if(!ArrayUtil.contains(addressee, email)) {
								addressee=ArrayUtil.append(addressee, email);
							}
						}
					}
				}
			}
			
			// Each distinct address gets its own admin mail. The boolean result of mailSend is
			// ignored, so a failed mail does not stop the rest.
			for (String addresse : addressee) {
				mailSend(consult, "admin", preferences,addresse, urlBase, locale, httpServletRequest);
			}
			
			// The client copy is gated only by a non-empty submitter address. mailSend swaps the
			// passed mailto for consult.getMail() when the type is "client".
			if (Validator.isNotNull(consult.getMail())) {
				mailSend(consult,"client",preferences,mailto, urlBase, locale, httpServletRequest);
			}
			
			// The recipient list is stored as a single comma-merged string.
			consult.setAddressee(StringUtil.merge(addressee));
			
			// Saving happens after all mails are attempted, and whatever their outcome.
			ConsultLocalServiceUtil.addConsult(consult);
			
			// escapeRedirect filters the submitted renderUrl. When it yields nothing, no redirect
			// is sent and the portlet renders normally.
			String redirect = PortalUtil.escapeRedirect(renderUrl);
			if (Validator.isNotNull(redirect)) {
				actionResponse.sendRedirect(redirect);
			}
		}
	}
	
	// Loads templates_mail/<template> from the bundle's class loader and substitutes the admin or
	// client body preference for "$body". It renders the result as a Velocity ("vm") template with
	// portal helpers and sends it as HTML. It returns true only when the mail service accepts the
	// message, and false if rendering or sending throws.
	private boolean mailSend(Consult consult, String recipientType, PortletPreferences preferences,String sendTo, String urlBase, Locale locale, HttpServletRequest httpServletRequest) {
		String CTE_MAIL_FROM = preferences.getValue("mailfrom", "");
		String CTE_URL = preferences.getValue("domain", "");
		String CTE_TITULO = preferences.getValue("title", "");
		
		String templateName = preferences.getValue("template", "");
		String imageHeader = preferences.getValue("image-header", "");
		String imageFoot = preferences.getValue("image-foot", "");
		String css = preferences.getValue("css", "");
		
		String bodyAdmin = preferences.getValue("body-admin", "");
		String bodyClient = preferences.getValue("body-client", "");
		
		boolean isHtml = true;
		String to = sendTo;
		String subject = "";
		String body = "";
		String templateContent = ContentUtil.get(ContactWebPortlet.class.getClassLoader(), "templates_mail/"+templateName);
		
		// A recipient type other than "admin" or "client" leaves "$body" untouched and keeps the
		// subject empty.
		if(Validator.equals(recipientType, "admin")) {
			templateContent = templateContent.replace("$body", bodyAdmin);
		}
		if(Validator.equals(recipientType, "client")) {
			templateContent = templateContent.replace("$body", bodyClient);
		}
		
		TemplateResource templateResource = new StringTemplateResource("t", templateContent);
		
		try {
			Template template = TemplateManagerUtil.getTemplate("vm", templateResource, false);
			template.put("title", CTE_TITULO);
			template.put("url", CTE_URL);
			
			// Image preferences are document paths under /documents/<groupId>/. An empty
			// preference is passed through as an empty string so the template can test for it.
			if(Validator.isNotNull(imageHeader)) {
				template.put("imageHeader", urlBase + "/documents/" + consult.getGroupId() + "/" + imageHeader);
				
			}else {
				template.put("imageHeader", imageHeader);
			}
			
			if (Validator.isNotNull(imageFoot)) {
				template.put("imageFoot", urlBase + "/documents/" + consult.getGroupId() + "/" + imageFoot);
			}
			else {
				template.put("imageFoot", imageFoot);
			}
			
			template.put("validator", Validator_IW.getInstance());
			template.put("languageUtil", LanguageUtil.getLanguage());
			template.put("stringUtil", StringUtil_IW.getInstance());
			template.put("locale", locale);
			template.put("assetCategoryService", AssetCategoryLocalServiceUtil.getService());
			template.put("assetVocabularyService", AssetVocabularyLocalServiceUtil.getService());
			template.put("request", httpServletRequest);
			
			template.put("css",css);
			
			// Only admin mails expose the Consult to the template as "contact". Both subjects take
			// the form "<title> :: <localized key text>".
			if(Validator.equals(recipientType, "admin")) {
				subject = CTE_TITULO + " :: " + LanguageUtil.get(httpServletRequest, "email-subject-admin");
				template.put("contact", consult);
			}
			
			if(Validator.equals(recipientType, "client")) {
				// For client mails the sendTo argument is discarded and the submitter's address is
				// used.
				to = consult.getMail();
				subject = CTE_TITULO + " :: " + LanguageUtil.get(httpServletRequest, "email-subject-client");
			}
			
			StringWriter stringWriter = new StringWriter();
			template.processTemplate(stringWriter);
			body = stringWriter.toString();
		}
		catch (Exception ex) {
			// A template failure is logged and returns false before any mail is built.
			log.error(ex.getMessage());
			return false;
		}
		log.debug(body);
		
		if (log.isDebugEnabled()) {
			log.debug("subject: " + subject);
			log.debug("CTE_MAIL_FROM: " + CTE_MAIL_FROM);
			log.debug("to: " + to);
		}
		
		try {
			// The sender preference is MIME-encoded as UTF-8 base64 before parsing, so a display
			// name with non-ASCII characters survives. The recipient is parsed as given, and a
			// malformed one lands in the catch below.
			InternetAddress mailfrom = new InternetAddress(MimeUtility.encodeText(CTE_MAIL_FROM, "UTF-8", "B"));
			InternetAddress mailto = new InternetAddress(to);
			
			MailMessage mailMessage = new MailMessage();
			mailMessage.setSubject(subject);
			mailMessage.setBody(body);
			mailMessage.setFrom(mailfrom);
			mailMessage.setTo(mailto);
			mailMessage.setHTMLFormat(isHtml);
			MailServiceUtil.sendEmail(mailMessage);
			return true;
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
	// Only the "captchaURL" resource id is handled, by writing the captcha image. Other ids get an
	// empty response, and exceptions are logged instead of propagated.
	public void serveResource(ResourceRequest resourceRequest, ResourceResponse resourceResponse) throws IOException, PortletException {
		String resourceId = resourceRequest.getResourceID();
		
		if (log.isDebugEnabled()) {
			log.debug("resourceId: " + resourceId);
		}
		
		try {
			if (Validator.equals(resourceId, "captchaURL")) {
				CaptchaUtil.serveImage(resourceRequest, resourceResponse);
			}
		}
		catch (Exception ex) {
			log.error(ex);
		}
	}
}
