<%@ include file="/init.jsp" %>

<%
long consultId = ParamUtil.getLong(request, "consultId");
String redirect = ParamUtil.getString(request, "redirect");
String namespace = renderResponse.getNamespace();

Consult consult = (Consult)renderRequest.getPortletSession().getAttribute("consult.jsp-consult");

if ((consult == null) || (consult.getConsultId() != consultId)) {
	consult = ConsultLocalServiceUtil.getConsult(consultId);
}
%>

<%= _messages(new ArrayList<String>(SessionErrors.keySet(renderRequest)), request) %>

<portlet:renderURL var="formURL">
	<portlet:param name="mvcPath" value="/adminportlet/edit_consult.jsp" />
	<portlet:param name="consultId" value="<%= String.valueOf(consultId) %>" />
	<portlet:param name="redirect" value="<%= redirect %>" />
</portlet:renderURL>

<portlet:actionURL name="editConsult" var="editConsultURL" />

<p><a href="<%= HtmlUtil.escapeAttribute(redirect) %>"><%= LanguageUtil.get(request, "admin-label-back") %></a></p>

<form action="<%= editConsultURL %>" class="consult" enctype="multipart/form-data" method="post">
	<input name="<portlet:namespace />consultId" type="hidden" value="<%= consultId %>" />
	<input name="<portlet:namespace />redirect" type="hidden" value="<%= HtmlUtil.escapeAttribute(redirect) %>" />
	<input name="<portlet:namespace />redirectForm" type="hidden" value="<%= formURL %>" />

	<p><%= LanguageUtil.get(request, ContactUtil.getTypeLabel(consult.getType())) %>, <%= consult.getCreateDate() %></p>

	<%= _input(namespace, "name", LanguageUtil.get(request, "contact-label-name"), consult.getName(), false) %>
	<%= _input(namespace, "surname", LanguageUtil.get(request, "contact-label-surname"), consult.getSurname(), false) %>
	<%= _input(namespace, "document", LanguageUtil.get(request, "contact-label-document"), consult.getDocument(), false) %>
	<%= _input(namespace, "phone", LanguageUtil.get(request, "contact-label-phone"), consult.getPhone(), false) %>
	<%= _input(namespace, "mobile", LanguageUtil.get(request, "contact-label-mobile"), consult.getMobile(), false) %>
	<%= _input(namespace, "address", LanguageUtil.get(request, "contact-label-address"), consult.getAddress(), false) %>

	<p><%= LanguageUtil.get(request, "admin-label-full-address") %>: <span class="full-address"><%= HtmlUtil.escape(ContactUtil.getFullAddress(consult)) %></span></p>

	<%= _input(namespace, "mail", LanguageUtil.get(request, "contact-label-mail"), consult.getMail(), false) %>
	<%= _input(namespace, "subject", LanguageUtil.get(request, "contact-label-subject"), consult.getSubject(), false) %>

	<%
	for (String name : new String[] {"query", "response"}) {
	%>

		<p>
			<label for="<portlet:namespace /><%= name %>"><%= LanguageUtil.get(request, name.equals("query") ? "contact-label-query" : "admin-label-response") %></label>
			<textarea id="<portlet:namespace /><%= name %>" name="<portlet:namespace /><%= name %>"><%= HtmlUtil.escape(name.equals("query") ? consult.getQuery() : consult.getResponse()) %></textarea>
		</p>

	<%
	}
	%>

	<p>
		<input <%= consult.getRead() ? "checked" : "" %> id="<portlet:namespace />read" name="<portlet:namespace />read" type="checkbox" value="true" />
		<label for="<portlet:namespace />read"><%= LanguageUtil.get(request, "admin-label-read") %></label>
	</p>

	<%
	for (int i = 1; i <= 3; i++) {
	%>

		<p>
			<label for="<portlet:namespace />attached<%= i %>"><%= LanguageUtil.get(request, "admin-label-attached") %> <%= i %></label>
			<input id="<portlet:namespace />attached<%= i %>" name="<portlet:namespace />attached<%= i %>" type="file" />
		</p>

	<%
	}
	%>

	<button name="<portlet:namespace />cmd" type="submit" value="update"><%= LanguageUtil.get(request, "admin-label-update") %></button>
	<button name="<portlet:namespace />cmd" type="submit" value="send"><%= LanguageUtil.get(request, "admin-label-send") %></button>

	<p>
		<select name="<portlet:namespace />userGroupId">

			<%
			for (String userGroupId : preferences.getValues("adminUserGroupIds", new String[0])) {
				UserGroup userGroup = UserGroupLocalServiceUtil.fetchUserGroup(GetterUtil.getLong(userGroupId));

				if (userGroup != null) {
			%>

					<option value="<%= userGroup.getUserGroupId() %>"><%= HtmlUtil.escape(userGroup.getName()) %></option>

			<%
				}
			}
			%>

		</select>

		<button name="<portlet:namespace />cmd" type="submit" value="redo"><%= LanguageUtil.get(request, "admin-label-redo") %></button>
	</p>
</form>
