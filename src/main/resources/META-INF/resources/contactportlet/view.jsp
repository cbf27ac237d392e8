<%@ include file="/init.jsp" %>

<%
List<String> configErrors = ValidatePublicConfig.validate(preferences);

Consult contact = (Consult)request.getAttribute("contact");

if (contact == null) {
	contact = ConsultLocalServiceUtil.createConsultImpl();
}

String repeatMail = (String)request.getAttribute("repeatMail");
String namespace = renderResponse.getNamespace();
%>

<% if (!configErrors.isEmpty()) { %>
	<%= _messages(configErrors, request) %>
<% } %>

<% if (configErrors.isEmpty()) { %>
	<% if (SessionMessages.contains(renderRequest, "requestProcessed")) { %>
		<p class="alert alert-success"><%= LanguageUtil.get(request, "contact-success") %></p>
	<% } %>

	<%= _messages(new java.util.ArrayList<String>(SessionErrors.keySet(renderRequest)), request) %>

	<portlet:actionURL name="addContact" var="addContactURL" />
	<portlet:renderURL var="renderURL" />
	<portlet:resourceURL id="captchaURL" var="captchaURL" />

	<form action="<%= addContactURL %>" class="contact-form" enctype="multipart/form-data" method="post">
		<input name="<portlet:namespace />renderUrl" type="hidden" value="<%= renderURL %>" />

		<p>
			<label for="<portlet:namespace />type"><%= LanguageUtil.get(request, "contact-label-type") %></label>
			<select id="<portlet:namespace />type" name="<portlet:namespace />type">
				<% for (int type = 0; type < 3; type++) { %>
					<option <%= contact.getType() == type ? "selected" : "" %> value="<%= type %>"><%= LanguageUtil.get(request, ContactUtil.getTypeLabel(type)) %></option>
				<% } %>
			</select>
		</p>

		<%
		String[][] fields = {
			{"name", "true", "true", contact.getName()}, {"surname", "true", "true", contact.getSurname()},
			{"document", "false", "false", contact.getDocument()}, {"phone", "false", "false", contact.getPhone()},
			{"mobile", "false", "false", contact.getMobile()}, {"enterprise", "false", "false", contact.getEnterprise()},
			{"address", "true", "true", contact.getAddress()}, {"mail", "true", "true", contact.getMail()},
			{"subject", "true", "true", contact.getSubject()}
		};

		for (String[] field : fields) {
			if (!Boolean.valueOf(preferences.getValue(field[0] + "Show", field[1]))) {
				continue;
			}

			boolean required = Boolean.valueOf(preferences.getValue(field[0] + "Required", field[2]));
		%>

			<%= _input(namespace, field[0], LanguageUtil.get(request, "contact-label-" + field[0]), field[3], required) %>

			<% if (field[0].equals("address")) { %>
				<%= _input(namespace, "number", LanguageUtil.get(request, "contact-label-number"), contact.getNumber(), false) %>
				<%= _input(namespace, "floorgate", LanguageUtil.get(request, "contact-label-floorgate"), contact.getFloorGate(), false) %>
				<%= _input(namespace, "location", LanguageUtil.get(request, "contact-label-location"), contact.getLocation(), false) %>
				<%= _input(namespace, "cp", LanguageUtil.get(request, "contact-label-cp"), contact.getCp(), false) %>
				<%= _input(namespace, "province", LanguageUtil.get(request, "contact-label-province"), contact.getProvince(), false) %>
			<% } %>

			<% if (field[0].equals("mail") && GetterUtil.getBoolean(preferences.getValue("confirmation-mail", "true"), true)) { %>
				<%= _input(namespace, "repeat-mail", LanguageUtil.get(request, "contact-label-repeat-mail"), repeatMail == null ? "" : repeatMail, required) %>
			<% } %>

		<%
		}
		%>

		<% if (Boolean.valueOf(preferences.getValue("queryShow", "true"))) { %>
			<p>
				<label for="<portlet:namespace />query"><%= LanguageUtil.get(request, "contact-label-query") %><%= Boolean.valueOf(preferences.getValue("queryRequired", "true")) ? " *" : "" %></label>
				<textarea id="<portlet:namespace />query" name="<portlet:namespace />query"><%= HtmlUtil.escape(contact.getQuery()) %></textarea>
			</p>
		<% } %>

		<%
		String[] userGroups = StringUtil.split(preferences.getValue("userGroups", ""));
		%>

		<% if (userGroups.length > 0) { %>
			<p>
				<label for="<portlet:namespace />recipients"><%= LanguageUtil.get(request, "contact-label-recipients") %></label>
				<select id="<portlet:namespace />recipients" name="<portlet:namespace />recipients">
					<option value=""></option>

					<%
					for (String uuid : userGroups) {
						UserGroup userGroup = UserGroupLocalServiceUtil.fetchUserGroupByUuidAndCompanyId(uuid, themeDisplay.getCompanyId());

						if (userGroup != null) {
					%>

							<option value="<%= HtmlUtil.escapeAttribute(uuid) %>"><%= HtmlUtil.escape(userGroup.getName()) %></option>

					<%
						}
					}
					%>

				</select>
			</p>
		<% } %>

		<p>
			<label for="<portlet:namespace />userAttached"><%= LanguageUtil.get(request, "contact-label-attached") %></label>
			<input id="<portlet:namespace />userAttached" name="<portlet:namespace />userAttached" type="file" />
		</p>

		<p>
			<input <%= contact.getPrivacy() ? "checked" : "" %> id="<portlet:namespace />privacy" name="<portlet:namespace />privacy" type="checkbox" value="true" />
			<label for="<portlet:namespace />privacy"><%= LanguageUtil.get(request, "contact-label-privacy") %> *</label>
		</p>

		<div class="data-protection"><%= LocalizationUtil.getPreferencesValue(preferences, "dataProtection", themeDisplay.getLanguageId()) %></div>

		<% if (GetterUtil.getBoolean(preferences.getValue("captcha", "false"))) { %>
			<p>
				<img alt="captcha" class="captcha" src="<%= captchaURL %>" />
				<label for="<portlet:namespace />captchaText"><%= LanguageUtil.get(request, "contact-label-captcha") %> *</label>
				<input id="<portlet:namespace />captchaText" name="<portlet:namespace />captchaText" type="text" />
			</p>
		<% } %>

		<button type="submit"><%= LanguageUtil.get(request, "contact-label-send") %></button>
	</form>
<% } %>
