<%@ include file="/init.jsp" %>

<%= _messages(ValidateAdminConfig.validate(preferences), request) %>

<%
ContactAdminViewMagementToolbarDisplayContext displayContext = new ContactAdminViewMagementToolbarDisplayContext(PortalUtil.getLiferayPortletRequest(renderRequest), PortalUtil.getLiferayPortletResponse(renderResponse), request, locale);

long groupId = themeDisplay.getScopeGroupId();
int type = ParamUtil.getInteger(request, "type");
String layoutUuid = ParamUtil.getString(request, "layoutUuid");
String reply = ParamUtil.getString(request, "reply");
String currentURL = PortalUtil.getCurrentURL(request);

List<Consult> consults = ConsultLocalServiceUtil.getConsultsByGroupId(groupId);

if (Validator.isNotNull(layoutUuid) || Validator.isNotNull(reply)) {
	consults = AdminPortletUtil.filterQueries(consults, layoutUuid, reply);
}

List<Consult> rows = new ArrayList<Consult>();

for (Consult consult : consults) {
	if (consult.getType() == type) {
		rows.add(consult);
	}
}

final String orderByCol = displayContext.getOrderByCol();

Comparator<Consult> comparator = Comparator.comparing(consult -> orderByCol.equals("dateResponse") ? consult.getDateResponse() : consult.getCreateDate(), Comparator.nullsFirst(Comparator.<Date>naturalOrder()));

rows.sort(displayContext.getOrderByType().equals("asc") ? comparator : comparator.reversed());

DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
%>

<div class="management-bar">

	<%
	for (DropdownItem group : displayContext.getFilterDropdownItems(AdminPortletUtil.getLayoutsPages(groupId))) {
	%>

		<p>
			<strong><%= group.get("label") %>:</strong>

			<%
			for (Object item : (List<?>)group.get("items")) {
				DropdownItem dropdownItem = (DropdownItem)item;
			%>

				<a class="<%= Boolean.TRUE.equals(dropdownItem.get("active")) ? "active" : "" %>" href="<%= HtmlUtil.escapeAttribute(String.valueOf(dropdownItem.get("href"))) %>"><%= dropdownItem.get("label") %></a>

			<%
			}
			%>

		</p>

	<%
	}
	%>

	<p>
		<a class="sort" href="<%= HtmlUtil.escapeAttribute(displayContext.getSortingURL().toString()) %>"><%= displayContext.getOrderByType().equals("asc") ? "&uarr;" : "&darr;" %></a>

		<portlet:resourceURL id="export" var="exportURL">
			<portlet:param name="selectedLayout" value="<%= layoutUuid %>" />
			<portlet:param name="reply" value="<%= reply %>" />
		</portlet:resourceURL>

		<a class="export" href="<%= exportURL %>"><%= LanguageUtil.get(request, "admin-label-export") %></a>
	</p>
</div>

<portlet:actionURL name="actionsQueries" var="actionsQueriesURL" />

<form action="<%= actionsQueriesURL %>" method="post">
	<input name="<portlet:namespace />redirect" type="hidden" value="<%= HtmlUtil.escapeAttribute(currentURL) %>" />

	<%
	for (DropdownItem dropdownItem : displayContext.getActionDropdownItems()) {
		String action = String.valueOf(((java.util.Map<?, ?>)dropdownItem.get("data")).get("action"));
	%>

		<button name="<portlet:namespace />cmd" type="submit" value="<%= action.replace("Entries", "") %>"><%= dropdownItem.get("label") %></button>

	<%
	}
	%>

	<table class="consults">
		<tbody>

			<%
			for (Consult consult : rows) {
			%>

				<portlet:renderURL var="editURL">
					<portlet:param name="mvcPath" value="/adminportlet/edit_consult.jsp" />
					<portlet:param name="consultId" value="<%= String.valueOf(consult.getConsultId()) %>" />
					<portlet:param name="redirect" value="<%= currentURL %>" />
				</portlet:renderURL>

				<portlet:actionURL name="deleteConsult" var="deleteURL">
					<portlet:param name="consultId" value="<%= String.valueOf(consult.getConsultId()) %>" />
					<portlet:param name="redirect" value="<%= currentURL %>" />
				</portlet:actionURL>

				<tr class="<%= consult.getRead() ? "read" : "unread" %>">
					<td><input name="<portlet:namespace />entryIds" type="checkbox" value="<%= consult.getConsultId() %>" /></td>
					<td><%= consult.getCreateDate() == null ? "" : dateFormat.format(consult.getCreateDate()) %></td>
					<td><a href="<%= editURL %>"><%= HtmlUtil.escape(consult.getName() + " " + consult.getSurname()) %></a></td>
					<td><%= HtmlUtil.escape(consult.getSubject()) %></td>
					<td><%= HtmlUtil.escape(consult.getMail()) %></td>
					<td><%= LanguageUtil.get(request, consult.getReply() ? "admin-reply" : "admin-no-reply") %></td>
					<td><a class="delete" href="<%= deleteURL %>"><%= LanguageUtil.get(request, "delete") %></a></td>
				</tr>

			<%
			}
			%>

		</tbody>
	</table>

	<% if (rows.isEmpty()) { %>
		<p><%= LanguageUtil.get(request, "admin-label-no-consults") %></p>
	<% } %>
</form>

<h2><%= LanguageUtil.get(request, "admin-label-import") %></h2>

<portlet:actionURL name="importConsults" var="importConsultsURL" />

<form action="<%= importConsultsURL %>" class="import" enctype="multipart/form-data" method="post">
	<input name="<portlet:namespace />redirect" type="hidden" value="<%= HtmlUtil.escapeAttribute(currentURL) %>" />

	<p>
		<label for="<portlet:namespace />json"><%= LanguageUtil.get(request, "admin-label-json") %></label>
		<textarea id="<portlet:namespace />json" name="<portlet:namespace />json"></textarea>
	</p>

	<p>
		<label for="<portlet:namespace />jsonFile"><%= LanguageUtil.get(request, "admin-label-json-file") %></label>
		<input id="<portlet:namespace />jsonFile" name="<portlet:namespace />jsonFile" type="file" />
	</p>

	<%= _input(renderResponse.getNamespace(), "entity", LanguageUtil.get(request, "admin-label-entity"), "Contact_Consult", false) %>
	<%= _input(renderResponse.getNamespace(), "dateFormat", LanguageUtil.get(request, "admin-label-date-format"), "yyyy-MM-dd HH:mm:ss", false) %>
	<%= _input(renderResponse.getNamespace(), "groupId", LanguageUtil.get(request, "admin-label-group-id"), "", false) %>

	<p>
		<input id="<portlet:namespace />delete" name="<portlet:namespace />delete" type="checkbox" value="true" />
		<label for="<portlet:namespace />delete"><%= LanguageUtil.get(request, "admin-label-delete-all") %></label>
	</p>

	<button type="submit"><%= LanguageUtil.get(request, "admin-label-import") %></button>
</form>
