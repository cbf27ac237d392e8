<%@ include file="/init.jsp" %>

<%
List<String> adminUserGroupIds = java.util.Arrays.asList(preferences.getValues("adminUserGroupIds", new String[0]));
%>

<portlet:actionURL var="configurationActionURL" />

<form action="<%= configurationActionURL %>" class="contact-config" method="post">
	<input name="<portlet:namespace />cmd" type="hidden" value="update" />
	<input name="<portlet:namespace />portletResource" type="hidden" value="<%= HtmlUtil.escapeAttribute(ParamUtil.getString(request, "portletResource", portletConfig.getPortletName())) %>" />

	<%
	for (String name : new String[] {"mailfrom", "mailto", "domain", "title", "template", "image-header", "image-foot", "css"}) {
	%>

		<%= _input(renderResponse.getNamespace(), "preferences--" + name + "--", LanguageUtil.get(request, "config-label-" + name), preferences.getValue(name, ""), false) %>

	<%
	}
	%>

	<p>
		<label for="<portlet:namespace />adminUserGroupIds"><%= LanguageUtil.get(request, "config-label-admin-user-groups") %></label>
		<select id="<portlet:namespace />adminUserGroupIds" multiple name="<portlet:namespace />adminUserGroupIds">

			<%
			for (UserGroup userGroup : UserGroupLocalServiceUtil.getUserGroups(themeDisplay.getCompanyId())) {
			%>

				<option <%= adminUserGroupIds.contains(String.valueOf(userGroup.getUserGroupId())) ? "selected" : "" %> value="<%= userGroup.getUserGroupId() %>"><%= HtmlUtil.escape(userGroup.getName()) %></option>

			<%
			}
			%>

		</select>
	</p>

	<button type="submit"><%= LanguageUtil.get(request, "config-label-save") %></button>
</form>
