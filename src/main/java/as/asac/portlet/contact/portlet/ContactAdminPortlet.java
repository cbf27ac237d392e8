/*
 * Admin portlet for stored consults: it imports them from JSON, edits them, replies to them by
 * mail with attachments, forwards them to a user group, deletes them or marks them read in bulk,
 * and exports them as CSV. Each action method reads its request parameters and loads the Consult
 * through ConsultLocalServiceUtil. It then changes the Consult, with field mapping and validation
 * handed to AdminPortletUtil and ValidateContact, saves it and sends mail through MailUtil. The
 * editor's form and the action share the session attribute "consult.jsp-consult". It holds the
 * rejected Consult while validation fails and is cleared once a change is accepted.
 */
package as.asac.portlet.contact.portlet;

import as.asac.portlet.contact.service.model.Consult;
import as.asac.portlet.contact.service.service.ConsultLocalServiceUtil;
import as.asac.portlet.contact.util.AdminPortletUtil;
import as.asac.portlet.contact.util.ContactUtil;
import as.asac.portlet.contact.util.MailUtil;
import as.asac.portlet.contact.validators.ValidateContact;

import com.liferay.counter.kernel.service.CounterLocalServiceUtil;
import com.liferay.document.library.kernel.model.DLFolderConstants;
import com.liferay.document.library.kernel.service.DLFileEntryLocalServiceUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONException;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.Repository;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.model.UserGroup;
import com.liferay.portal.kernel.portlet.PortletResponseUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCPortlet;
import com.liferay.portal.kernel.portletfilerepository.PortletFileRepositoryUtil;
import com.liferay.portal.kernel.repository.model.FileEntry;
import com.liferay.portal.kernel.repository.model.Folder;
import com.liferay.portal.kernel.service.ClassNameLocalServiceUtil;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.UserGroupLocalServiceUtil;
import com.liferay.portal.kernel.service.UserLocalServiceUtil;
import com.liferay.portal.kernel.servlet.SessionErrors;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.upload.UploadPortletRequest;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.DateFormatFactoryUtil;
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.MimeTypesUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.StringBundler;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.Portlet;
import javax.portlet.PortletException;
import javax.portlet.PortletPreferences;
import javax.portlet.ProcessAction;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.osgi.service.component.annotations.Component;

/**
 * Registers the portlet as "contactadmin". It is hidden from the add menu and not instanceable,
 * and its preferences belong to the group rather than to each page, so the "mailto" preference
 * read below is shared across the site.
 */
@Component(immediate = true, property = { "com.liferay.portlet.add-default-resource=true",
		"com.liferay.portlet.display-category=category.hidden", "com.liferay.portlet.instanceable=false",
		"com.liferay.portlet.preferences-owned-by-group=true",
		"com.liferay.portlet.preferences-unique-per-layout=false",
		"com.liferay.portlet.private-request-attributes=false", "com.liferay.portlet.private-session-attributes=false",
		"com.liferay.portlet.render-weight=50", "com.liferay.portlet.use-default-template=true",
		"com.liferay.portlet.header-portlet-css=/css/main.css",
		"com.liferay.portlet.css-class-wrapper=adminportlet-portlet", "javax.portlet.display-name=Consultas",
		"javax.portlet.expiration-cache=0", "javax.portlet.init-param.template-path=/",
		"javax.portlet.init-param.view-template=/adminportlet/view.jsp",
		"javax.portlet.init-param.config-template=/adminportlet/config.jsp", "javax.portlet.name=contactadmin",
		"javax.portlet.resource-bundle=content.Language", "javax.portlet.security-role-ref=power-user,user",
		"javax.portlet.supports.mime-type=text/html" }, service = Portlet.class)
public class ContactAdminPortlet extends MVCPortlet {

	// Shared by every method here; the import logs each stored consult only at debug level.
	private static Log log = LogFactoryUtil.getLog(ContactAdminPortlet.class);

	/**
	 * Imports consults from JSON text or an uploaded JSON file
	 * 
	 * @param actionRequest
	 * @param actionResponse
	 * @throws IOException
	 * @throws PortletException
	 */
	@ProcessAction(name = "importConsults")
	public void importConsults(ActionRequest actionRequest, ActionResponse actionResponse) throws IOException, PortletException {
		// The JSON comes from the "json" parameter unless a non-empty "jsonFile" upload is
		// present, which replaces it. The array to read is named by "entity", and a non-zero
		// "groupId" keeps only entries whose own groupId equals it. A groupId of 0 imports every
		// entry. When "delete" is set, all consults of the current scope group are removed before
		// any entry is added.
		log.debug("importConsults");
		
	    
	    ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		UploadPortletRequest uploadRequest = PortalUtil.getUploadPortletRequest(actionRequest);
		
		String portletId = (String) actionRequest.getAttribute(WebKeys.PORTLET_ID);

		long groupId = ParamUtil.getLong(actionRequest, "groupId");
		boolean delete = ParamUtil.getBoolean(actionRequest, "delete");
		String json = ParamUtil.getString(actionRequest, "json");
		String entity = ParamUtil.getString(actionRequest, "entity");
		String dateFormat = ParamUtil.getString(actionRequest, "dateFormat");
		String sourceFileName = uploadRequest.getFileName("attached");

		if (log.isDebugEnabled()) {
			log.debug("groupId: " + groupId);
			log.debug("delete: " + delete);
			log.debug("json: " + json);
			log.debug("entity: " + entity);
			log.debug("dateFormat: " + dateFormat);
			log.debug("sourceFileName: " + sourceFileName);
		}
		
		try {
			
			// The pattern comes from the request, so the dates in the import must match it exactly
			// or that entry fails with a ParseException.
			DateFormat df = DateFormatFactoryUtil.getSimpleDateFormat(dateFormat);
			
			File jsonFile = uploadRequest.getFile("jsonFile");
			if (Validator.isNotNull(jsonFile) && jsonFile.length() > 0) {
				json = FileUtils.readFileToString(jsonFile);
				// Drops whatever precedes the first opening brace, so the file content starts at
				// the JSON object that createJSONObject expects.
				int i = json.indexOf("{");
				json = json.substring(i);
				log.debug(json);
			}
			
			JSONObject jsonObject = JSONFactoryUtil.createJSONObject(json);
			JSONArray jsonArray = jsonObject.getJSONArray(entity);
			int count = 0;
			int total = jsonArray.length();
			
			// The delete runs only after the JSON has parsed, so malformed input throws
			// JSONException before any existing consult is removed.
			if (delete) {
				ConsultLocalServiceUtil.deleteAllByGroupId(themeDisplay.getScopeGroupId());
			}
			
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject consultObject = jsonArray.getJSONObject(i);
				// Validator treats 0 as null, so the first test is true when no group filter was
				// given and every entry passes.
				if (!Validator.isNotNull(groupId) || Validator.equals(consultObject.getLong("groupId"), groupId)) {
					try {
						Consult consult = AdminPortletUtil.getConsultByJSONObject(consultObject, df, themeDisplay, portletId, true);
						// A fresh counter id replaces any id the JSON carried, so imported rows
						// never collide with existing ones and importing the same file twice
						// creates duplicates.
						consult.setConsultId(CounterLocalServiceUtil.increment(Consult.class.getName()));
						
						ConsultLocalServiceUtil.addConsult(consult);
						count++;
						log.debug("consult: {name: " + consult.getName() + ", surname: " + consult.getSurname() + ", reply: " + consult.getReply() + "}(" + count + " de " + total + ")");
					} catch (ParseException e) {
						log.error(e);
					}
				}
				
			}
			log.debug(jsonObject);
		} catch (JSONException e) {
			log.error(e);
		}
	}
	
	/**
	 * Deletes a Consult
	 * 
	 * @param actionRequest
	 * @param actionResponse
	 * @throws IOException
	 * @throws PortletException
	 */
	@ProcessAction(name="deleteConsult")
	public void deleteConsult(ActionRequest actionRequest, ActionResponse actionResponse) throws IOException, PortletException {
		log.debug("deleteConsult");
		
		// No redirect check happens here; the browser goes to whatever "redirect" the form posted.
		long consultId = ParamUtil.getLong(actionRequest, "consultId");
		String redirect = ParamUtil.getString(actionRequest, "redirect");

		AdminPortletUtil.deleteConsult(consultId);
		
		actionResponse.sendRedirect(redirect);
	}
	
	/**
	 * Editing a consult
	 * 
	 * @param actionRequest
	 * @param actionResponse
	 * @throws IOException
	 * @throws PortletException
	 */
	@ProcessAction(name="editConsult")
	public void editConsult(ActionRequest actionRequest, ActionResponse actionResponse) throws IOException, PortletException {
		// Dispatches on "cmd". "update" saves edited fields, "send" stores attachments, marks the
		// consult replied and mails the answer, and "redo" forwards the consult to a user group.
		// Each branch reloads the consult by id and overlays the request fields through
		// AdminPortletUtil.getConsultFromRequest before acting.
		log.debug("editConsult");
		
		PortletPreferences preferences = actionRequest.getPreferences();
		HttpServletRequest httpServletRequest = PortalUtil.getHttpServletRequest(actionRequest);

		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long groupId = themeDisplay.getScopeGroupId();
		long userId = themeDisplay.getUserId();
		Locale locale = themeDisplay.getLocale();
		
		Map<File, String> files;
		String portletId = (String) actionRequest.getAttribute(WebKeys.PORTLET_ID);
		String cmd = ParamUtil.getString(actionRequest, "cmd");
		
		long consultId = ParamUtil.getLong(actionRequest, "consultId");
		String redirect = ParamUtil.getString(actionRequest, "redirect");
		String redirectForm = ParamUtil.getString(actionRequest, "redirectForm");

		List<String> errors;
		
		log.debug("CMD:" + cmd);

		try {
			if (cmd.equals("update")) {
				log.debug("UPDATE REGISTER");

				Consult consult = ConsultLocalServiceUtil.getConsult(consultId);

				consult = AdminPortletUtil.getConsultFromRequest(actionRequest, actionResponse, consult);

				// Any validation error sends the user back to "redirectForm" with the edited
				// consult kept in the session, so the form can show the rejected values instead of
				// the stored ones.
				errors = ValidateContact.validate(preferences, consult, "", false, locale, "", httpServletRequest);
				if (errors.size() <= 0) {
					// Clearing the session copy before saving stops a stale rejected edit from
					// reappearing the next time the form opens.
					actionRequest.getPortletSession().setAttribute("consult.jsp-consult", null);
					ConsultLocalServiceUtil.updateConsult(consult);
					actionResponse.sendRedirect(redirect);
				} else {
					for (String error : errors) {
						SessionErrors.add(actionRequest, error);
						log.error(error);
					}
					actionRequest.getPortletSession().setAttribute("consult.jsp-consult", consult);
					actionResponse.sendRedirect(redirectForm);
				}
			}
			
			/**
			 * Se envía el correo de respuesta si se puede
			 */
			if (cmd.equals("send")) {

				String urlBase = themeDisplay.getPortalURL();
				log.debug("SEND");

				Consult consult = ConsultLocalServiceUtil.getConsult(consultId);

				consult = AdminPortletUtil.getConsultFromRequest(actionRequest, actionResponse, consult);

				errors = ValidateContact.validate(preferences, consult, "", false, locale, "", httpServletRequest);

				if (errors.size() <= 0) {
					actionRequest.getPortletSession().setAttribute("consult.jsp-consult", null);
					/**
					 * Añadir el documento a la consulta
					 */
					UploadPortletRequest uploadRequest = PortalUtil.getUploadPortletRequest(actionRequest);
					
					// The timestamp suffix keeps repeated uploads of the same file name apart in
					// the repository folder.
					DateFormat df = DateFormatFactoryUtil.getSimpleDateFormat("yyyyMMddHHmmss", locale);

					// Up to three uploads are accepted, under fixed field names. Each one that
					// arrives is stored and also collected in "files", which maps the stored copy
					// to its original name for the reply mail.
					String[] attacheds = { "attached1", "attached2", "attached3" };
					File file = null;
					ArrayList<File> fileList = new ArrayList<File>();
					long[] fileEntryIds = new long[0];
					files = new HashMap<File, String>();
					for (int i = 0; i < attacheds.length; i++) {
						if (Validator.isNotNull(uploadRequest.getFile(attacheds[i]))) {
							file = uploadRequest.getFile(attacheds[i]);
							String sourceFileName = uploadRequest.getFileName(attacheds[i]);
							log.debug("sourceFileName: " + sourceFileName);
							if (Validator.isNotNull(sourceFileName)) {
								try {
									if (Validator.equals(sourceFileName, "") || Validator.equals(sourceFileName, null)) {
										
									} else {
										String mimeType = MimeTypesUtil.getContentType(file);
										// "report.pdf" becomes "report-" plus the 14 digits of the
										// yyyyMMddHHmmss stamp plus ".pdf". A name with no dot
										// keeps the whole name and ends in a bare dot, because
										// substringAfterLast returns an empty string.
										String fileName = StringUtils.substringBeforeLast(sourceFileName, ".");
										fileName += "-" + df.format(new Date()) + "." + StringUtils.substringAfterLast(sourceFileName, ".");
										
										log.debug("title: " + fileName);
										log.debug("mimeType:  " + mimeType);
	
										ServiceContext serviceContext = new ServiceContext();
										serviceContext.setAddGroupPermissions(true);
										serviceContext.setAddGuestPermissions(true);
	
										// The repository and folder are created for this portlet
										// and group on first use. Folders are named by the
										// consult's layout UUID, so attachments from consults on
										// the same page share one folder.
										Repository repo = PortletFileRepositoryUtil.addPortletRepository(groupId, portletId, serviceContext);
										Folder carpeta = PortletFileRepositoryUtil.addPortletFolder(userId, repo.getRepositoryId(), DLFolderConstants.DEFAULT_PARENT_FOLDER_ID, consult.getLayoutUuid(),
												serviceContext);
										FileEntry fileEntry = PortletFileRepositoryUtil.addPortletFileEntry(groupId, userId, Consult.class.getName(),
												ClassNameLocalServiceUtil.getClassNameId(Consult.class.getName()), portletId, carpeta.getFolderId(), file, fileName, mimeType, false);
										fileEntryIds = ArrayUtil.append(fileEntryIds, fileEntry.getFileEntryId());
										// The mail is built from the file as stored in the
										// document library rather than from the temporary upload,
										// paired with the user's original file name.
										File fileBBDD = DLFileEntryLocalServiceUtil.getFile(fileEntry.getFileEntryId(), fileEntry.getVersion(), false);
										files.put(fileBBDD, sourceFileName);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
					// Attached ids are written as a comma-joined list, such as "101,102". With no
					// successful upload the consult keeps its previous attached value.
					if (!ArrayUtil.isEmpty(fileEntryIds)) {
						consult.setAttached(StringUtil.merge(fileEntryIds));
					}
					
					consult.setReply(true);
					consult.setDateResponse(new Date());
	
					// The reply flag and response date are saved before the mail is sent, so the
					// consult counts as answered even if sending mail later fails.
					ConsultLocalServiceUtil.updateConsult(consult);
					
					actionResponse.sendRedirect(redirect);
					
					// sendRedirect only sets the redirect target for the response, so the mail is
					// still sent after it within this action.
					MailUtil.mailSend(consult, files, preferences, urlBase, locale, httpServletRequest);
				} else {
					for (String error : errors) {
						SessionErrors.add(actionRequest, error);
					}
					actionRequest.getPortletSession().setAttribute("consult.jsp-consult", consult);
					actionResponse.sendRedirect(redirectForm);
				}
			}
			
			if (cmd.equals("redo")) {

				String urlBase = themeDisplay.getPortalURL();

				Consult consult = ConsultLocalServiceUtil.getConsult(consultId);

				consult = AdminPortletUtil.getConsultFromRequest(actionRequest, actionResponse, consult);

				// The target group comes from the request. When no group matches the id, nothing
				// is changed or mailed and no redirect is set.
				long userGroupId = ParamUtil.getLong(actionRequest, "userGroupId");
				
				log.debug("userGroupId " + userGroupId);

				UserGroup userGroup = UserGroupLocalServiceUtil.fetchUserGroup(userGroupId);
				
				if (Validator.isNotNull(userGroup)) {
					
					consult.setRead(false);
					
					consult.setResend(true);

					// The addressee is replaced, not appended to: it becomes the "mailto"
					// preference followed by the group's email.
					consult.setAddressee(preferences.getValue("mailto", "") + "," + ContactUtil.getUserGroupEmail(userGroup));
					// resendToTrace keeps a comma list of the group names this consult was sent
					// to, without repeats. "A" forwarded to B becomes "A,B", and forwarding to B
					// again leaves "A,B".
					if (Validator.isNull(consult.getResendToTrace())) {
						consult.setResendToTrace(userGroup.getName());
					} else {
						String[] resendToTrace = StringUtil.split(consult.getResendToTrace());
						if (!ArrayUtil.contains(resendToTrace, userGroup.getName())) {
							resendToTrace = ArrayUtil.append(resendToTrace, userGroup.getName());
						}

						consult.setResendToTrace(StringUtil.merge(resendToTrace));
					}

					List<UserGroup> userGroups = themeDisplay.getUser().getUserGroups();
					// Only the sender's first user group is recorded; a sender in no group adds
					// nothing to an existing trace.
					String resendBy = userGroups.isEmpty() ? "" : userGroups.get(0).getName();
					if (Validator.isNull(consult.getResendByTrace())) {
					consult.setResendByTrace(resendBy);
					} else {
						String[] resendByTrace = StringUtil.split(consult.getResendByTrace());
						if (Validator.isNotNull(resendBy) && !ArrayUtil.contains(resendByTrace, resendBy)) {
							resendByTrace = ArrayUtil.append(resendByTrace, resendBy);
						}
						
						consult.setResendByTrace(StringUtil.merge(resendByTrace));
					}
					
					// The trace and flags are saved before the recipient list is gathered and the
					// mail is sent.
					ConsultLocalServiceUtil.updateConsult(consult);

					final Set<String> mails = new HashSet<String>();

					// Group recipients come from the group's "email" custom field, or from its
					// description when that field is empty, split on commas.
					String email = userGroup.getExpandoBridge().hasAttribute("email") ? (String) userGroup.getExpandoBridge().getAttribute("email") : "";

					if (Validator.isNull(email) && Validator.isNotNull(userGroup.getDescription())) {
						email = userGroup.getDescription();
					}
					
					if (Validator.isNotNull(email)) {
						for (String em : email.split(",")) {
							mails.add(em);
						}
					}

					// Each member's own address is added as well. The set drops exact duplicates,
					// so someone listed in the group email and as a member is mailed once.
					for (User user : UserLocalServiceUtil.getUserGroupUsers(userGroupId)) {
						mails.add(user.getEmailAddress());
					}

					MailUtil.mailResend(consult, ListUtil.fromCollection(mails), preferences, urlBase, locale, httpServletRequest);
					
					actionResponse.sendRedirect(redirect);
				}
			}
			
		} catch (SystemException e) {
			log.error(e.getMessage());
		} catch (PortalException e) {
			log.error(e.getMessage());
		}
	}

	/**
	 * Deletes or marks as read the selected queries
	 * 
	 * @param actionRequest
	 * @param actionResponse
	 * @throws IOException
	 * @throws PortletException
	 */
	@ProcessAction(name="actionsQueries")
	public void actionsQueries(ActionRequest actionRequest, ActionResponse actionResponse) throws IOException, PortletException {
		// Applies one command to every id in "entryIds". Unknown commands do nothing, and no
		// redirect is set, so the portlet renders its default view afterwards.
		log.debug("actionsQueries");

		String cmd = ParamUtil.getString(actionRequest, "cmd");

		log.debug("CMD: " + cmd);
		log.debug("entryIds: " + ParamUtil.getString(actionRequest, "entryIds"));
		// getLongValues reads the comma-separated list that was logged above into one long per
		// consult.
		long[] entryIds = ParamUtil.getLongValues(actionRequest, "entryIds");
	
		if (cmd.equals("delete")) {
			for (long entryId : entryIds) {
				AdminPortletUtil.deleteConsult(entryId);
			}
		}

		if (cmd.equals("read")) {
			for (long entryId : entryIds) {
				AdminPortletUtil.readConsult(entryId);
			}
		}
	}
	
	@Override
	public void serveResource(ResourceRequest resourceRequest, ResourceResponse resourceResponse)
		throws IOException, PortletException {

		// Only the "export" resource id produces output; any other id returns an empty response.
		String resourceId = resourceRequest.getResourceID();
		log.debug("resourceId: " + resourceId);

		if (Validator.equals(resourceId, "export")) {
			
			export(resourceRequest, resourceResponse);
		}
	}

	// Builds a semicolon-separated CSV of the scope group's consults and sends it as a download.
	// Rows are narrowed to one page and reply state when "selectedLayout" is given, and the file
	// is then named after that page.
	private void export(ResourceRequest resourceRequest, ResourceResponse resourceResponse) throws IOException {

		final String CSV_SEPARATOR = ";";
		
		ThemeDisplay themeDisplay = (ThemeDisplay) resourceRequest.getAttribute(WebKeys.THEME_DISPLAY);
		Locale locale = themeDisplay.getLocale();

		DateFormat df = DateFormatFactoryUtil.getSimpleDateFormat("dd-MM-yyyy HH:mm", locale);
		df.setTimeZone(themeDisplay.getTimeZone());

		String name = "Consultas";
		String selectedLayout = ParamUtil.getString(resourceRequest, "selectedLayout");
		String reply = ParamUtil.getString(resourceRequest, "reply", "");

		List<Consult> queries = ConsultLocalServiceUtil.getConsultsByGroupId(themeDisplay.getScopeGroupId());

		// Ten columns, in the same order as the row values below; the "post" column is filled from
		// the consult's query text.
		String[] columnNames = { LanguageUtil.get(locale, "first-name"), LanguageUtil.get(locale, "last-name"), LanguageUtil.get(locale, "subject"), "D.N.I.",
				LanguageUtil.get(locale, "street-address"), LanguageUtil.get(locale, "phone"), LanguageUtil.get(locale, "cell"), LanguageUtil.get(locale, "post"), LanguageUtil.get(locale, "email"), LanguageUtil.get(locale, "post-date") };
		
		if (Validator.isNotNull(selectedLayout)) {
			queries = AdminPortletUtil.filterQueries(queries, selectedLayout, reply);
			try {
				// A layout UUID can match pages in several groups of the company, so only the one
				// in the current scope group names the file. With no match the name stays
				// "Consultas".
				for(Layout l : LayoutLocalServiceUtil.getLayoutsByUuidAndCompanyId(selectedLayout, themeDisplay.getCompanyId())) {
					if (Validator.equals(l.getGroupId(),themeDisplay.getScopeGroupId())) {
						name = l.getName(themeDisplay.getLocale());
						break;
					}
				}
			} catch (SystemException e) {
				e.printStackTrace();
			}
		}
		log.debug("name: " + name);

		StringBundler sb = new StringBundler();
		for (String columnName: columnNames) {
			sb.append(getCSVFormattedValue(columnName));
			sb.append(CSV_SEPARATOR);
		}
		// StringBundler counts appended pieces, so stepping the index back by one drops the last
		// separator and the line ends without a trailing ";".
		sb.setIndex(sb.index() - 1);
		sb.append('\n');

		for (Consult con: queries) {

			// String.valueOf turns a null field into the text "null" in the CSV.
			sb.append(getCSVFormattedValue(String.valueOf(con.getName())));
			sb.append(CSV_SEPARATOR);
			sb.append(getCSVFormattedValue(String.valueOf(con.getSurname())));
			sb.append(CSV_SEPARATOR);
			sb.append(getCSVFormattedValue(String.valueOf(con.getSubject())));
			sb.append(CSV_SEPARATOR);
			sb.append(getCSVFormattedValue(String.valueOf(con.getDocument())));
			sb.append(CSV_SEPARATOR);
			sb.append(getCSVFormattedValue(String.valueOf(con.getAddress())));
			sb.append(CSV_SEPARATOR);
			sb.append(getCSVFormattedValue(String.valueOf(con.getPhone())));
			sb.append(CSV_SEPARATOR);
			sb.append(getCSVFormattedValue(String.valueOf(con.getMobile())));
			sb.append(CSV_SEPARATOR);
			sb.append(getCSVFormattedValue(String.valueOf(con.getQuery())));
			sb.append(CSV_SEPARATOR);
			sb.append(getCSVFormattedValue(String.valueOf(con.getMail())));
			sb.append(CSV_SEPARATOR);
			// Dates are shown in the viewing user's time zone, set on the formatter above.
			sb.append(getCSVFormattedValue(df.format(con.getCreateDate())));
			sb.append(CSV_SEPARATOR);
			sb.setIndex(sb.index() - 1);
			sb.append('\n');
		}

		String fileName = name + ".csv";
		// getBytes uses the platform's default charset, so accented names depend on the server's
		// encoding.
		byte[] bytes = sb.toString().getBytes();
		String contentType = "application/text";

		PortletResponseUtil.sendFile(resourceRequest, resourceResponse, fileName, bytes, contentType);

	}

	// Quotes every value and doubles any inner quote, so a field may contain ";" or line breaks.
	// The value He said "hi" becomes "He said ""hi""".
	private String getCSVFormattedValue(String value) {
		StringBundler sb = new StringBundler(3);

		sb.append('"');
		sb.append(StringUtil.replace(value, '"', "\"\""));
		sb.append('"');

		return sb.toString();
	}
}
