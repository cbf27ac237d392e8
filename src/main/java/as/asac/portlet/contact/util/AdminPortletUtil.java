/*
 * Builds and edits `Consult` objects for the admin portlet and finds the pages that consults came
 * from. `getConsultByJSONObject` maps a JSON record onto a new, unsaved consult. It copies any
 * document library files the record points to into the portlet's own file repository through
 * `_addPortletFileEntry`. `getConsultFromRequest` overwrites fields of an existing consult from
 * form parameters. The two `getLayoutsPages` variants resolve each consult's layout uuid to a
 * `Layout` through `getLayoutByUuidAndGroupId`, and `filterQueries` narrows a list by page or by
 * reply flag. The only shared state is the logger.
 */
package as.asac.portlet.contact.util;

import as.asac.portlet.contact.service.model.Consult;
import as.asac.portlet.contact.service.service.ConsultLocalServiceUtil;

import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.model.DLFolderConstants;
import com.liferay.document.library.kernel.service.DLFileEntryLocalServiceUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.Repository;
import com.liferay.portal.kernel.portletfilerepository.PortletFileRepositoryUtil;
import com.liferay.portal.kernel.repository.model.FileEntry;
import com.liferay.portal.kernel.repository.model.Folder;
import com.liferay.portal.kernel.service.ClassNameLocalServiceUtil;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;

/**
 * Clase de utilidades de la portlet de Admin.
 * 
 */
public class AdminPortletUtil {

    /**
     * Shared by all static methods here for debug traces and error reports.
     */
    private static Log log = LogFactoryUtil.getLog(AdminPortletUtil.class);
    
    /**
     * Devuelve una consulta con los datos que están en un JSONObject
     *
     * @param jsonObject
     * @param dateFormat
     * @param themeDisplay
     * @param portletId
     * @return
     * @throws ParseException
     */
    public static Consult getConsultByJSONObject(JSONObject jsonObject, 
	    DateFormat dateFormat, ThemeDisplay themeDisplay, String portletId, boolean merge) throws ParseException {
	
	// The current scope group and user become the owners of the copied attachment files.
	long groupId = themeDisplay.getScopeGroupId();
	long userId = themeDisplay.getUserId();
	// This context is used only for the file copies made below.
	ServiceContext serviceContext = new ServiceContext();
	// Anything added with this context gets group permissions, and none for guests.
	serviceContext.setAddGroupPermissions(true);
	serviceContext.setAddGuestPermissions(false);
	
	// The instance is created but not persisted. The caller decides whether to save it.
	Consult consult = ConsultLocalServiceUtil.createConsultImpl();
	
	// Each field is set only when its key is present, so absent keys keep the instance's defaults.
	if (jsonObject.has("type_")) {
	    consult.setType(jsonObject.getInt("type_"));
	}
	// `nif` and `document` both fill the document field. When both keys exist, `document` wins
	// because it is applied later.
	if (jsonObject.has("nif")) {
	    consult.setDocument(jsonObject.getString("nif"));
	}
	if (jsonObject.has("name")) {
	    consult.setName(jsonObject.getString("name"));
	}
	if (jsonObject.has("surname")) {
	    consult.setSurname(jsonObject.getString("surname"));
	}
	if (jsonObject.has("phone")) {
	    consult.setPhone(jsonObject.getString("phone"));
	}
	if (jsonObject.has("mobile")) {
	    consult.setMobile(jsonObject.getString("mobile"));
	}
	if (jsonObject.has("document")) {
	    consult.setDocument(jsonObject.getString("document"));
	}
	if (jsonObject.has("mail")) {
	    consult.setMail(jsonObject.getString("mail"));
	}
	if (jsonObject.has("address")) {
	    consult.setAddress(jsonObject.getString("address"));
	}
	if (jsonObject.has("number_")) {
	    consult.setNumber(jsonObject.getString("number_"));
	}
	if (jsonObject.has("floorGate")) {
	    consult.setFloorGate(jsonObject.getString("floorGate"));
	}
	if (jsonObject.has("location")) {
	    consult.setLocation(jsonObject.getString("location"));
	}
	if (jsonObject.has("province")) {
	    consult.setProvince(jsonObject.getString("province"));
	}
	if (jsonObject.has("cp")) {
	    consult.setCp(jsonObject.getString("cp"));
	}
	if (jsonObject.has("enterprise")) {
	    consult.setEnterprise(jsonObject.getString("enterprise"));
	}
	if (jsonObject.has("categorization")) {
	    consult.setCategorization(jsonObject.getString("categorization"));
	}
	if (jsonObject.has("subject")) {
	    consult.setSubject(jsonObject.getString("subject"));
	}
	if (jsonObject.has("query")) {
	    consult.setQuery(jsonObject.getString("query"));
	}
	// `attached` is a comma-separated list of document URLs.
	if (jsonObject.has("attached") && Validator.isNotNull(jsonObject.getString("attached"))) {
	    String[] attached = StringUtil.split(jsonObject.getString("attached"));
	    DLFileEntry[] dlFileEntries = new DLFileEntry[0];
	    String pre = "/documents/";
	    for (String att : attached) {
		// JSON-escaped slashes are turned back into plain slashes before parsing.
		att = StringUtil.replace(att, "\\/", "/");
		log.debug("att: " + att);
		String path = StringUtil.extractLast(att, pre);
		path = pre + path;
		log.debug("path: " + path);
		String[] parse = StringUtil.split(path, "/");
		// URLs with fewer than five segments are ignored.
		if (parse.length > 4) {
		    String folderId = parse[3];
		    String name = parse[4];
		    // A non-numeric segment becomes 0. An entry that is not found comes back null and is
		    // skipped.
		    DLFileEntry dlFileEntry = DLFileEntryLocalServiceUtil.fetchFileEntry(GetterUtil.getLong(parse[2]), GetterUtil.getLong(folderId), name);
		    log.debug("folderId: " + folderId);
		    log.debug("name: " + name);
		    if (dlFileEntry != null) {
			dlFileEntries = ArrayUtil.append(dlFileEntries, dlFileEntry);
		    }
		}
	    }
	    log.debug("dlFileEntries: " + dlFileEntries.length);
	    // When no referenced entry is found, the attached field is left untouched.
	    if (!ArrayUtil.isEmpty(dlFileEntries)) {
		long[] fileEntryIds = new long[0];
		for (DLFileEntry dlFileEntry : dlFileEntries) {
		    try {
			// Each copy goes into a folder named after the record's `layoutUuid`, so attachments
			// are grouped per page.
			FileEntry fileEntry = _addPortletFileEntry(dlFileEntry, groupId, userId, portletId, jsonObject.getString("layoutUuid"), serviceContext);
			fileEntryIds = ArrayUtil.append(fileEntryIds, fileEntry.getFileEntryId());
		    }catch (PortalException e) {
			log.error(e);
		    }
		}
		log.debug("fileEntryIds: " + StringUtil.merge(fileEntryIds));
		// Stores the ids of the copies, not of the source files. For example, copies 101 and 102
		// give `101,102`. If every copy fails, the value is an empty string.
		consult.setAttached(StringUtil.merge(fileEntryIds));
	    }
	}
	// `userAttached` holds a single URL. It is parsed the same way, but without comma splitting or
	// slash unescaping.
	if (jsonObject.has("userAttached") && Validator.isNotNull(jsonObject.getString("userAttached"))) {
	    String attached = jsonObject.getString("userAttached");
	    String pre = "/documents/";
	    String path = StringUtil.extractLast(attached, pre);
	    path = pre + path;
	    log.debug("path: " + path);
	    String[] parse = StringUtil.split(path, "/");
	    if (parse.length > 4) {
		String folderId = parse[3];
		String name = parse[4];
		DLFileEntry dlFileEntry = DLFileEntryLocalServiceUtil.fetchFileEntry(GetterUtil.getLong(parse[2]), GetterUtil.getLong(folderId), name);
		if (dlFileEntry != null) {
		    try {
			// Stores the id of the copy as text.
			consult.setUserAttached(String.valueOf(_addPortletFileEntry(dlFileEntry, groupId, userId, portletId, jsonObject.getString("layoutUuid"), serviceContext).getFileEntryId()));
		    } catch (PortalException e) {
			log.error(e);
		    }
		}
	    }
	}
	if (jsonObject.has("typeResponse")) {
	    consult.setTypeResponse(jsonObject.getInt("typeResponse"));
	}
	if (jsonObject.has("dataResponse")) {
	    consult.setDataResponse(jsonObject.getString("dataResponse"));
	}
	if (jsonObject.has("phoneResponse")) {
	    consult.setPhoneResponse(jsonObject.getString("phoneResponse"));
	}
	if (jsonObject.has("mailResponse")) {
	    consult.setMailResponse(jsonObject.getString("mailResponse"));
	}
	if (jsonObject.has("faxResponse")) {
	    consult.setFaxResponse(jsonObject.getString("faxResponse"));
	}
	if (jsonObject.has("otherResponse")) {
	    consult.setOtherResponse(jsonObject.getString("otherResponse"));
	}
	if (jsonObject.has("languageResponse")) {
	    consult.setLanguageResponse(jsonObject.getString("languageResponse"));
	}
	if (jsonObject.has("privacy")) {
	    // The integer 1 maps to true and any other number to false. The same applies to `read_`,
	    // `resend` and `reply`.
	    consult.setPrivacy(Validator.equals(jsonObject.getInt("privacy"), 1));
	}
	if (jsonObject.has("read_")) {
	    consult.setRead(Validator.equals(jsonObject.getInt("read_"), 1));
	}
	if (jsonObject.has("resend")) {
	    consult.setResend(Validator.equals(jsonObject.getInt("resend"), 1));
	}
	if (jsonObject.has("response")) {
	    consult.setResponse(jsonObject.getString("response"));
	}
	if (jsonObject.has("reply")) {
	    consult.setReply(Validator.equals(jsonObject.getInt("reply"), 1));
	}
	// Empty date strings are skipped. A malformed date throws `ParseException` out of the method,
	// and no consult is returned.
	if (jsonObject.has("dateResponse") && Validator.isNotNull(jsonObject.getString("dateResponse"))) {
	    consult.setDateResponse(dateFormat.parse(jsonObject.getString("dateResponse")));
	}
	// A blank `layoutUuid` is not copied onto the consult.
	if (jsonObject.has("layoutUuid") && Validator.isNotNull(jsonObject.getString("layoutUuid"))) {
	    consult.setLayoutUuid(jsonObject.getString("layoutUuid"));
	}
	if (jsonObject.has("resendToTrace")) {
	    consult.setResendToTrace(jsonObject.getString("resendToTrace"));
	}
	if (jsonObject.has("resendByTrace")) {
	    consult.setResendByTrace(jsonObject.getString("resendByTrace"));
	}
	if (jsonObject.has("addressee")) {
	    consult.setAddressee(jsonObject.getString("addressee"));
	}
	if (jsonObject.has("createDate") && Validator.isNotNull(jsonObject.getString("createDate"))) {
	    consult.setCreateDate(dateFormat.parse(jsonObject.getString("createDate")));
	}
	if (jsonObject.has("modifiedDate") && Validator.isNotNull(jsonObject.getString("modifiedDate"))) {
	    consult.setModifiedDate(dateFormat.parse(jsonObject.getString("modifiedDate")));
	}
	
	// With `merge`, the company, group, user and full user name come from the current request.
	// Without it, those fields keep whatever the new instance holds.
	if (merge) {
	    consult.setCompanyId(themeDisplay.getCompanyId());
	    consult.setGroupId(themeDisplay.getScopeGroupId());
	    consult.setUserId(themeDisplay.getUserId());
	    consult.setUserName(themeDisplay.getUser().getFullName());
	}
	return consult;
    }
    
    /**
     * Copia un documento de la biblioteca al repositorio de la portlet, en la carpeta de la página
     */
    private static FileEntry _addPortletFileEntry(DLFileEntry dlFileEntry, long groupId, long userId,
	    String portletId, String folderName, ServiceContext serviceContext) throws PortalException {
	// Obtains the portlet repository in the group and a folder under its root named `folderName`.
	// It then writes a new entry with the source's content stream, title and MIME type. The source
	// entry itself is only read.
	Repository repo = PortletFileRepositoryUtil.addPortletRepository(groupId, portletId, serviceContext);
	Folder carpeta = PortletFileRepositoryUtil.addPortletFolder(userId, repo.getRepositoryId(), DLFolderConstants.DEFAULT_PARENT_FOLDER_ID, folderName, serviceContext);
	return PortletFileRepositoryUtil.addPortletFileEntry(groupId, userId, 
		Consult.class.getName(), ClassNameLocalServiceUtil.getClassNameId(Consult.class.getName()), 
		portletId, carpeta.getFolderId(), dlFileEntry.getContentStream(), 
		dlFileEntry.getTitle(), dlFileEntry.getMimeType(), false);
    }
    
    /**
     * Recibe una request de actualización de consulta, con todos los parametros,
     * y sobreescribe la consulta que se le pasa
     *
     * @param request
     * @param consult
     * @return
     */
    public static Consult getConsultFromRequest(ActionRequest request, ActionResponse response, Consult consult) {
	// Requires the theme display attribute, which is set on portal requests. A missing attribute
	// fails on the next line.
	ThemeDisplay themeDisplay = (ThemeDisplay)request.getAttribute(WebKeys.THEME_DISPLAY);
	long groupId = themeDisplay.getScopeGroupId();
	Locale locale = themeDisplay.getLocale();

	long consultId = ParamUtil.getLong(request, "consultId");
	String name = ParamUtil.getString(request, "name");
	String surname = ParamUtil.getString(request, "surname");
	String address = ParamUtil.getString(request, "address");
	String phone = ParamUtil.getString(request, "phone");
	String mobile = ParamUtil.getString(request, "mobile");
	String document = ParamUtil.getString(request, "document");
	String mail = ParamUtil.getString(request, "mail");
	String subject = ParamUtil.getString(request, "subject");
	String query = ParamUtil.getString(request, "query");
	String responseText = ParamUtil.getString(request, "response");
	boolean read = ParamUtil.getBoolean(request, "read");

	// Every listed field is overwritten. A missing parameter blanks its text field and sets `read`
	// to false.
	consult.setName(name);
	consult.setSurname(surname);
	consult.setAddress(address);
	consult.setPhone(phone);
	consult.setMobile(mobile);
	consult.setDocument(document);
	consult.setMail(mail);
	consult.setSubject(subject);
	consult.setQuery(query);
	consult.setResponse(responseText);
	consult.setRead(read);
	// The editing user becomes the consult's user, recorded by screen name, and the modified date
	// is set to now.
	consult.setModifiedDate(new Date());
	consult.setUserId(themeDisplay.getUserId());
	consult.setUserName(themeDisplay.getUser().getScreenName());
	
	// Returns the same instance it was given. Nothing is persisted here.
	return consult;
    }
    
    /**
     * Borrar una consulta
     *
     * @param queryId
     */
    public static void deleteConsult(long queryId) {
	// Failures are only logged, so the caller cannot tell whether the delete happened.
	try {
	    ConsultLocalServiceUtil.deleteConsult(queryId);
	} catch (PortalException e) {
	    log.error(e.getMessage());
	} catch (SystemException e) {
	    log.error(e.getMessage());
	}
    }
    
    /**
     * Marca como leída consulta
     *
     * @param consultId
     */
    public static void readConsult(long consultId) {
	// Delegates directly to the local service, with no error handling here.
	ConsultLocalServiceUtil.readConsult(consultId);
    }
    
    /**
     * Obtiene las paginas donde aparecen consultas
     *
     * @param groupId
     * @return
     */
    public static List<Layout> getLayoutsPages(long groupId) {
	// Loads every consult of the group and then resolves each one's page.
	List<Consult> consults = ConsultLocalServiceUtil.getConsultsByGroupId(groupId);
	List <Layout> layouts = new ArrayList<Layout>();
	for (Consult consult : consults) {
	    // Consults without a layout uuid have no page and are skipped.
	    if (consult.getLayoutUuid() == null || consult.getLayoutUuid().equals("")) {
		continue;
	    }
	    Layout layout = getLayoutByUuidAndGroupId(consult.getLayoutUuid(), consult.getCompanyId(), groupId);
	    // The `contains` check removes duplicates, so a page shared by many consults appears once,
	    // in order of first appearance.
	    if (Validator.isNotNull(layout) && !layouts.contains(layout)) {
		layouts.add(layout);
	    }
	}

	return layouts;
    }
    
    /**
     * Obtiene las paginas desde las consultas
     *
     * @param groupId
     * @return
     */
    public static List<Layout> getLayoutsPages(long groupId, List<Consult> consults) {
	// Same resolution as the other variant, but over the caller's list instead of loading consults
	// by group.
	List <Layout> layouts = new ArrayList<Layout>();
	for (Consult consult : consults) {
	    if (consult.getLayoutUuid() == null || consult.getLayoutUuid().equals("")) {
		continue;
	    }
	    Layout layout = getLayoutByUuidAndGroupId(consult.getLayoutUuid(), consult.getCompanyId(), groupId);
	    if (Validator.isNotNull(layout) && !layouts.contains(layout)) {
		layouts.add(layout);
	    }
	}

	return layouts;
    }
    
    /**
     * Obtiene un layout a partir de su uuid y del grupo donde se encuentra
     *
     * @param layoutUuid
     * @param groupId
     * @return
     */
    public static Layout getLayoutByUuidAndGroupId(String layoutUuid, long companyId, long groupId) {
	try {
	    // Necesario recuperar los Layout por UUID
	    List<Layout> layoutsList = LayoutLocalServiceUtil.getLayoutsByUuidAndCompanyId(layoutUuid, companyId);
	    // The same uuid can match layouts in several groups of the company. The first one in the
	    // requested group is returned.
	    for (Layout l : layoutsList) {
		if (Validator.equals(l.getGroupId(), groupId)) {
		    return l;
		}
	    }
	} catch (SystemException e) {
	    // On a lookup error, or when no layout matches, the result is null.
	    log.debug(e);
	}
	
	return null;
    }
    
    /**
     * Filtra las consultas por página o por tipo (requiere respuesta o no)
     *
     * @param queries
     * @param layoutUuid
     * @param reply
     * @return
     */
    public static List<Consult> filterQueries(List<Consult> queries, String layoutUuid, String reply) {
	// A consult that matches either filter is added once. With both layoutUuid and reply empty the
	// result is an empty list.
	List<Consult> results = new ArrayList<Consult>();
	for (Consult consult : queries) {
	    // A match on `layoutUuid` adds the consult and skips the reply check. A consult that does
	    // not match falls through to the reply filter.
	    if (Validator.isNotNull(layoutUuid) && consult.getLayoutUuid().equals(layoutUuid)) {
		results.add(consult);
	    } else if (Validator.isNotNull(reply)) {
		// The value `reply` keeps consults that need a reply. Any other non-empty value keeps
		// those that do not.
		if (Validator.equals(reply, "reply")) {
		    if (consult.getReply()) {
			results.add(consult);
		    }
		} else {
		    if (!consult.getReply()) {
			results.add(consult);
		    }
		}
	    }
	}
	
	return results;
    }
}
