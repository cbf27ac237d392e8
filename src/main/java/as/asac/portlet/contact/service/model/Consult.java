/*
 * Holds one contact-form consult as a plain mutable bean: identity and audit fields, the sender's
 * contact details, the question itself, how the answer should be sent, and flags and traces for
 * reading, replying and forwarding. ConsultLocalServiceUtil reads and writes the private fields
 * directly by reflection, so storing and loading bypass the getters and setters. It matches each
 * table column to the field whose name is the column with its underscores removed, so renaming a
 * field breaks that column's mapping. Every String getter turns a null field into an empty string,
 * while the setters store whatever they are given, null included.
 */
package as.asac.portlet.contact.service.model;

import com.liferay.petra.string.StringPool;

import java.util.Date;

/**
 * A consult sent from the contact form. Its fields are stored by ConsultLocalServiceUtil in the
 * columns of the same name (type_, number_ and read_ for the reserved words).
 */
public class Consult {

	/**
	 * Primary key. The store matches rows on it for get, update, delete and read marking, and
	 * updateConsult binds it as the final where parameter. Callers choose it, since createConsult
	 * only copies the given value in.
	 */
	private long consultId;
	private long companyId;
	private long groupId;
	private long userId;
	private String userName;
	private Date createDate;
	private Date modifiedDate;
	/**
	 * Kept in the type_ column. The admin list filters by this value, and its tests show 0 and 1
	 * under separate tabs.
	 */
	private int type;
	private String name;
	private String surname;
	private String document;
	private String phone;
	private String mobile;
	private String address;
	/**
	 * Street number as text, kept in the number_ column. ContactUtil.getFullAddress joins it to
	 * address and floorGate with spaces, giving Calle 3 3 3 in ContactRulesTest.
	 */
	private String number;
	private String floorGate;
	private String location;
	private String province;
	private String cp;
	private String mail;
	private String enterprise;
	private String categorization;
	private String subject;
	private String query;
	/**
	 * This field and userAttached hold identifiers that the admin tests resolve to entries under
	 * the document-library data directory, not file paths. A JSON import that cannot resolve the
	 * source document leaves the field empty.
	 */
	private String attached;
	private String userAttached;
	/**
	 * Empty when a consult is not tied to a page. The admin list, the export and the import all
	 * select consults by this value.
	 */
	private String layoutUuid;
	private int typeResponse;
	private String dataResponse;
	private String phoneResponse;
	private String mailResponse;
	private String faxResponse;
	private String otherResponse;
	private String languageResponse;
	/**
	 * ContactUtil's validation reports contact-error-privacy while this is false.
	 */
	private boolean privacy;
	/**
	 * Kept in the read_ column. readConsult sets it in storage without loading a bean, so an
	 * instance already in memory keeps its old value.
	 */
	private boolean read;
	private boolean resend;
	/**
	 * The admin list's reply filter keeps only consults where this is true.
	 */
	private boolean reply;
	private String response;
	/**
	 * Any Date field may be null. The store writes null as SQL NULL and reads it back as null,
	 * while a non-null value goes to and from a Timestamp with its milliseconds kept.
	 */
	private Date dateResponse;
	/**
	 * Comma-joined recipient addresses. Each forward adds the target group's addresses, so two
	 * forwards leave two addresses in ContactAdminPortletTest.
	 */
	private String addressee;
	/**
	 * Comma-joined names of every group the consult was forwarded to, in order. Its neighbour
	 * resendByTrace holds the group names of the user who forwarded it.
	 */
	private String resendToTrace;
	private String resendByTrace;

	public long getConsultId() {
		return consultId;
	}

	public void setConsultId(long consultId) {
		this.consultId = consultId;
	}

	public long getCompanyId() {
		return companyId;
	}

	public void setCompanyId(long companyId) {
		this.companyId = companyId;
	}

	public long getGroupId() {
		return groupId;
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	/**
	 * Returns an empty string for null so views can print the value directly. The field itself
	 * stays null, and the store writes it as SQL NULL rather than as an empty string.
	 */
	public String getUserName() {
		return userName == null ? StringPool.BLANK : userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public Date getCreateDate() {
		// Returns the held Date itself, so changing it through the returned reference changes this
		// consult.
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public Date getModifiedDate() {
		return modifiedDate;
	}

	public void setModifiedDate(Date modifiedDate) {
		this.modifiedDate = modifiedDate;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getName() {
		return name == null ? StringPool.BLANK : name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSurname() {
		return surname == null ? StringPool.BLANK : surname;
	}

	public void setSurname(String surname) {
		this.surname = surname;
	}

	public String getDocument() {
		return document == null ? StringPool.BLANK : document;
	}

	public void setDocument(String document) {
		this.document = document;
	}

	public String getPhone() {
		return phone == null ? StringPool.BLANK : phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getMobile() {
		return mobile == null ? StringPool.BLANK : mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getAddress() {
		return address == null ? StringPool.BLANK : address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getNumber() {
		return number == null ? StringPool.BLANK : number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getFloorGate() {
		return floorGate == null ? StringPool.BLANK : floorGate;
	}

	public void setFloorGate(String floorGate) {
		this.floorGate = floorGate;
	}

	public String getLocation() {
		return location == null ? StringPool.BLANK : location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getProvince() {
		return province == null ? StringPool.BLANK : province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCp() {
		return cp == null ? StringPool.BLANK : cp;
	}

	public void setCp(String cp) {
		this.cp = cp;
	}

	public String getMail() {
		return mail == null ? StringPool.BLANK : mail;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public String getEnterprise() {
		return enterprise == null ? StringPool.BLANK : enterprise;
	}

	public void setEnterprise(String enterprise) {
		this.enterprise = enterprise;
	}

	public String getCategorization() {
		return categorization == null ? StringPool.BLANK : categorization;
	}

	public void setCategorization(String categorization) {
		this.categorization = categorization;
	}

	public String getSubject() {
		return subject == null ? StringPool.BLANK : subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getQuery() {
		return query == null ? StringPool.BLANK : query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public String getAttached() {
		return attached == null ? StringPool.BLANK : attached;
	}

	public void setAttached(String attached) {
		this.attached = attached;
	}

	public String getUserAttached() {
		return userAttached == null ? StringPool.BLANK : userAttached;
	}

	public void setUserAttached(String userAttached) {
		this.userAttached = userAttached;
	}

	public String getLayoutUuid() {
		return layoutUuid == null ? StringPool.BLANK : layoutUuid;
	}

	public void setLayoutUuid(String layoutUuid) {
		this.layoutUuid = layoutUuid;
	}

	public int getTypeResponse() {
		return typeResponse;
	}

	public void setTypeResponse(int typeResponse) {
		this.typeResponse = typeResponse;
	}

	public String getDataResponse() {
		return dataResponse == null ? StringPool.BLANK : dataResponse;
	}

	public void setDataResponse(String dataResponse) {
		this.dataResponse = dataResponse;
	}

	public String getPhoneResponse() {
		return phoneResponse == null ? StringPool.BLANK : phoneResponse;
	}

	public void setPhoneResponse(String phoneResponse) {
		this.phoneResponse = phoneResponse;
	}

	public String getMailResponse() {
		return mailResponse == null ? StringPool.BLANK : mailResponse;
	}

	public void setMailResponse(String mailResponse) {
		this.mailResponse = mailResponse;
	}

	public String getFaxResponse() {
		return faxResponse == null ? StringPool.BLANK : faxResponse;
	}

	public void setFaxResponse(String faxResponse) {
		this.faxResponse = faxResponse;
	}

	public String getOtherResponse() {
		return otherResponse == null ? StringPool.BLANK : otherResponse;
	}

	public void setOtherResponse(String otherResponse) {
		this.otherResponse = otherResponse;
	}

	public String getLanguageResponse() {
		return languageResponse == null ? StringPool.BLANK : languageResponse;
	}

	public void setLanguageResponse(String languageResponse) {
		this.languageResponse = languageResponse;
	}

	public boolean getPrivacy() {
		return privacy;
	}

	public void setPrivacy(boolean privacy) {
		this.privacy = privacy;
	}

	public boolean getRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public boolean getResend() {
		return resend;
	}

	public void setResend(boolean resend) {
		this.resend = resend;
	}

	public boolean getReply() {
		return reply;
	}

	public void setReply(boolean reply) {
		this.reply = reply;
	}

	public String getResponse() {
		return response == null ? StringPool.BLANK : response;
	}

	public void setResponse(String response) {
		this.response = response;
	}

	public Date getDateResponse() {
		return dateResponse;
	}

	public void setDateResponse(Date dateResponse) {
		this.dateResponse = dateResponse;
	}

	public String getAddressee() {
		return addressee == null ? StringPool.BLANK : addressee;
	}

	public void setAddressee(String addressee) {
		this.addressee = addressee;
	}

	public String getResendToTrace() {
		return resendToTrace == null ? StringPool.BLANK : resendToTrace;
	}

	public void setResendToTrace(String resendToTrace) {
		this.resendToTrace = resendToTrace;
	}

	public String getResendByTrace() {
		return resendByTrace == null ? StringPool.BLANK : resendByTrace;
	}

	public void setResendByTrace(String resendByTrace) {
		this.resendByTrace = resendByTrace;
	}
}
