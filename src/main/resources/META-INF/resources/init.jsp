<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/portlet_2_0" prefix="portlet" %>
<%@ page import="as.asac.portlet.contact.service.model.Consult,
	as.asac.portlet.contact.service.service.ConsultLocalServiceUtil,
	as.asac.portlet.contact.context.ContactAdminViewMagementToolbarDisplayContext,
	as.asac.portlet.contact.util.AdminPortletUtil,
	as.asac.portlet.contact.util.ContactUtil,
	as.asac.portlet.contact.validators.ValidateAdminConfig,
	as.asac.portlet.contact.validators.ValidateConfig,
	as.asac.portlet.contact.validators.ValidatePublicConfig,
	com.liferay.frontend.taglib.clay.servlet.taglib.util.DropdownItem,
	com.liferay.portal.kernel.language.LanguageUtil,
	com.liferay.portal.kernel.model.UserGroup,
	com.liferay.portal.kernel.service.UserGroupLocalServiceUtil,
	com.liferay.portal.kernel.servlet.SessionErrors,
	com.liferay.portal.kernel.servlet.SessionMessages,
	com.liferay.portal.kernel.theme.ThemeDisplay,
	com.liferay.portal.kernel.util.GetterUtil,
	com.liferay.portal.kernel.util.HtmlUtil,
	com.liferay.portal.kernel.util.LocalizationUtil,
	com.liferay.portal.kernel.util.ParamUtil,
	com.liferay.portal.kernel.util.PortalUtil,
	com.liferay.portal.kernel.util.StringUtil,
	com.liferay.portal.kernel.util.Validator,
	com.liferay.portal.kernel.util.WebKeys,
	java.text.DateFormat,
	java.util.ArrayList,
	java.util.Comparator,
	java.util.Date,
	java.util.List,
	java.util.Locale,
	javax.portlet.PortletPreferences" %>
<portlet:defineObjects />
<%
ThemeDisplay themeDisplay = (ThemeDisplay)request.getAttribute(WebKeys.THEME_DISPLAY);
Locale locale = themeDisplay.getLocale();
PortletPreferences preferences = renderRequest.getPreferences();
%>
<%!
private static String _input(String namespace, String name, String label, String value, boolean required) {
	return "<p><label for=\"" + namespace + name + "\">" + label + (required ? " *" : "") + "</label> <input type=\"text\" id=\"" +
		namespace + name + "\" name=\"" + namespace + name + "\" value=\"" + HtmlUtil.escapeAttribute(value) + "\"></p>";
}

private static String _messages(List<String> keys, javax.servlet.http.HttpServletRequest request) {
	StringBuilder sb = new StringBuilder();

	for (String key : keys) {
		sb.append("<p class=\"alert alert-danger\">").append(LanguageUtil.get(request, key)).append("</p>");
	}

	return sb.toString();
}
%>
