<%@ include file="/init.jsp" %>

<%
String namespace = renderResponse.getNamespace();
%>

<%= _messages(ValidateConfig.validate(preferences), request) %>

<portlet:actionURL var="configurationActionURL" />

<form action="<%= configurationActionURL %>" class="contact-config" method="post">
	<input name="<portlet:namespace />cmd" type="hidden" value="update" />
	<input name="<portlet:namespace />portletResource" type="hidden" value="<%= HtmlUtil.escapeAttribute(ParamUtil.getString(request, "portletResource", portletConfig.getPortletName())) %>" />

	<%
	for (String name : new String[] {"mailfrom", "mailto", "domain", "title", "template", "image-header", "image-foot", "userGroups"}) {
	%>

		<%= _input(namespace, "preferences--" + name + "--", LanguageUtil.get(request, "config-label-" + (name.equals("userGroups") ? "user-groups" : name)), preferences.getValue(name, ""), false) %>

	<%
	}
	%>

	<p>
		<%
		for (UserGroup userGroup : UserGroupLocalServiceUtil.getUserGroups(themeDisplay.getCompanyId())) {
		%>

			<code><%= HtmlUtil.escape(userGroup.getUuid()) %></code> <%= HtmlUtil.escape(userGroup.getName()) %><br />

		<%
		}
		%>
	</p>

	<%
	for (String name : new String[] {"css", "body-admin", "body-client"}) {
	%>

		<p>
			<label for="<portlet:namespace /><%= name %>"><%= LanguageUtil.get(request, "config-label-" + name) %></label>
			<textarea id="<portlet:namespace /><%= name %>" name="<portlet:namespace />preferences--<%= name %>--"><%= HtmlUtil.escape(preferences.getValue(name, "")) %></textarea>
		</p>

	<%
	}

	String[][] flags = {
		{"captcha", "false"}, {"confirmation-mail", "true"}, {"language", "true"}, {"sendToUsersGroup", "false"},
		{"nameShow", "true"}, {"nameRequired", "true"}, {"surnameShow", "true"}, {"surnameRequired", "true"},
		{"documentShow", "false"}, {"documentRequired", "false"}, {"phoneShow", "false"}, {"phoneRequired", "false"},
		{"mobileShow", "false"}, {"mobileRequired", "false"}, {"enterpriseShow", "false"}, {"enterpriseRequired", "false"},
		{"addressShow", "true"}, {"addressRequired", "true"}, {"mailShow", "true"}, {"mailRequired", "true"},
		{"subjectShow", "true"}, {"subjectRequired", "true"}, {"queryShow", "true"}, {"queryRequired", "true"}
	};

	for (String[] flag : flags) {
		boolean value = Boolean.valueOf(preferences.getValue(flag[0], flag[1]));
		String label = flag[0].endsWith("Show") ? LanguageUtil.get(request, "contact-label-" + flag[0].replace("Show", "")) + ": " + LanguageUtil.get(request, "config-label-show") :
			flag[0].endsWith("Required") ? LanguageUtil.get(request, "contact-label-" + flag[0].replace("Required", "")) + ": " + LanguageUtil.get(request, "config-label-required") :
			LanguageUtil.get(request, "config-label-" + (flag[0].equals("sendToUsersGroup") ? "send-to-users-group" : flag[0]));
	%>

		<p>
			<label for="<portlet:namespace /><%= flag[0] %>"><%= label %></label>
			<select id="<portlet:namespace /><%= flag[0] %>" name="<portlet:namespace />preferences--<%= flag[0] %>--">
				<option <%= value ? "selected" : "" %> value="true">Si</option>
				<option <%= value ? "" : "selected" %> value="false">No</option>
			</select>
		</p>

	<%
	}

	for (Locale availableLocale : LanguageUtil.getAvailableLocales()) {
		String languageId = LanguageUtil.getLanguageId(availableLocale);
	%>

		<%= _input(namespace, "subjectPreference_" + languageId, LanguageUtil.get(request, "config-label-subject") + " (" + languageId + ")", LocalizationUtil.getPreferencesValue(preferences, "subjectPreference", languageId, false), false) %>

		<p>
			<label for="<portlet:namespace />dataProtection_<%= languageId %>"><%= LanguageUtil.get(request, "config-label-data-protection") %> (<%= languageId %>)</label>
			<textarea id="<portlet:namespace />dataProtection_<%= languageId %>" name="<portlet:namespace />dataProtection_<%= languageId %>"><%= HtmlUtil.escape(LocalizationUtil.getPreferencesValue(preferences, "dataProtection", languageId, false)) %></textarea>
		</p>

	<%
	}
	%>

	<button type="submit"><%= LanguageUtil.get(request, "config-label-save") %></button>
</form>
