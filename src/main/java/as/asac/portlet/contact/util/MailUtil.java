/*
 * Renders a contact consult into an HTML mail, using a template read from the portlet's
 * templates_mail resources, and sends it through the portal mail service. mailSend sends one
 * message to the consult's own address; its body is the consult's response and escaped query, and
 * it carries any attachments passed in. mailResend renders a fixed notice and sends it separately
 * to each address in a list. Both methods read the same portlet preferences and fill the same
 * template variables. Both render before building any message, so a rendering failure returns
 * false with nothing sent; neither throws, and failures are logged and reported as false.
 */
package as.asac.portlet.contact.util;

import as.asac.portlet.contact.portlet.ContactWebPortlet;
import as.asac.portlet.contact.service.model.Consult;

import com.liferay.mail.kernel.model.MailMessage;
import com.liferay.mail.kernel.service.MailServiceUtil;
import com.liferay.petra.content.ContentUtil;
import com.liferay.petra.string.StringPool;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.template.StringTemplateResource;
import com.liferay.portal.kernel.template.Template;
import com.liferay.portal.kernel.template.TemplateManagerUtil;
import com.liferay.portal.kernel.template.TemplateResource;
import com.liferay.portal.kernel.util.HtmlUtil;
import com.liferay.portal.kernel.util.Validator;

import java.io.File;
import java.io.StringWriter;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.mail.internet.InternetAddress;
import javax.portlet.PortletPreferences;
import javax.servlet.http.HttpServletRequest;

public class MailUtil {

	private static Log log = LogFactoryUtil.getLog(MailUtil.class);

	/**
	 * Returns true only when the template renders and the message is handed to
	 * MailServiceUtil.sendEmail. Any exception while building or sending is logged and gives
	 * false. Each entry of files becomes one attachment, with the key as the file and the value as
	 * its attachment name.
	 */
	public static boolean mailSend(Consult consult, Map<File, String> files, PortletPreferences preferences,
			String urlBase, Locale locale, HttpServletRequest httpServletRequest) {

		String CTE_MAIL_FROM = preferences.getValue("mailfrom", StringPool.BLANK);
		String CTE_MAIL_TO = preferences.getValue("mailto", StringPool.BLANK);
		String CTE_URL = preferences.getValue("domain", StringPool.BLANK);
		String CTE_TITULO = preferences.getValue("title", StringPool.BLANK);
		String templateName = preferences.getValue("template", StringPool.BLANK);
		String imageHeader = preferences.getValue("image-header", StringPool.BLANK);
		String imageFoot = preferences.getValue("image-foot", StringPool.BLANK);
		String css = preferences.getValue("css", StringPool.BLANK);

		boolean isHtml = true;

		String to = CTE_MAIL_TO;
		String subject = StringPool.BLANK;
		String body = StringPool.BLANK;

		// The path is the "template" preference appended to "templates_mail/", loaded with the
		// portlet class's class loader; for example, template "reply.vm" loads
		// templates_mail/reply.vm.
		String templateContent = ContentUtil.get(ContactWebPortlet.class.getClassLoader(),
				"templates_mail/" + templateName);
		TemplateResource templateResource = new StringTemplateResource("t", templateContent);
		try {
			Template template = TemplateManagerUtil.getTemplate("vm", templateResource, false);

			template.put("url", CTE_URL);
			template.put("title", CTE_TITULO);
			// A configured image name becomes a document URL. With group 20143 and image logo.png
			// the value is urlBase + "/documents/20143/logo.png". An empty name is passed to the
			// template unchanged.
			if (Validator.isNotNull(imageHeader)) {
				template.put("imageHeader", urlBase + "/documents/" + consult.getGroupId() + "/" + imageHeader);
			} else {
				template.put("imageHeader", imageHeader);
			}
			if (Validator.isNotNull(imageFoot)) {
				template.put("imageFoot", urlBase + "/documents/" + consult.getGroupId() + "/" + imageFoot);
			} else {
				template.put("imageFoot", imageFoot);
			}
			template.put("languageUtil", LanguageUtil.getLanguage());
			template.put("locale", locale);
			template.put("contact", consult);
			template.put("css", css);

			// Only the query goes through HtmlUtil.escape. Every "\n" then becomes "<br/>", so
			// response "Hi\nthanks" and query "a<b" give "Hi<br/>thanks<br
			// />----------------------------<br />a&lt;b".
			String messageContent = consult.getResponse() + "<br />----------------------------<br />"
					+ HtmlUtil.escape(consult.getQuery());

			messageContent = messageContent.replace("\n", "<br/>");

			template.put("body", messageContent);

			StringWriter stringWriterComplete = new StringWriter();
			template.processTemplate(stringWriterComplete);
			body = stringWriterComplete.toString();
		} catch (Exception ex) {
			// If rendering fails, no mail is sent.
			log.error(ex.toString());
			return false;
		}

		try {
			// The message goes to the address stored on the consult.
			to = consult.getMail();
			subject = CTE_TITULO + " :: " + LanguageUtil.get(httpServletRequest, "email-response-client");

			// If InternetAddress cannot parse an address it throws, and the catch below turns that
			// into false.
			InternetAddress mailfrom = new InternetAddress(CTE_MAIL_FROM);
			InternetAddress mailto = new InternetAddress(to);

			MailMessage mailMessage = new MailMessage();

			mailMessage.setSubject(subject);
			mailMessage.setBody(body);

			mailMessage.setFrom(mailfrom);
			mailMessage.setTo(mailto);

			mailMessage.setHTMLFormat(isHtml);

			// A null files map throws here and is reported as false, like any other failure in
			// this block.
			if (!files.isEmpty()) {

				for (Map.Entry<File, String> entry : files.entrySet()) {
					mailMessage.addFileAttachment(entry.getKey(), entry.getValue());
					log.debug("file envio " + entry.getValue());
				}

			}

			MailServiceUtil.sendEmail(mailMessage);
			return true;
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		return false;
	}

	/**
	 * Returns true when every address was sent to, including an empty list where nothing is sent.
	 * A failure for one address makes the result false but does not stop the loop. A rendering
	 * failure, or a failure while looking up the subject, returns false before any address is
	 * tried.
	 */
	public static boolean mailResend(Consult consult, List<String> mails, PortletPreferences preferences,
			String urlBase, Locale locale, HttpServletRequest httpServletRequest) {

		String CTE_MAIL_FROM = preferences.getValue("mailfrom", StringPool.BLANK);
		String CTE_URL = preferences.getValue("domain", StringPool.BLANK);
		String CTE_TITULO = preferences.getValue("title", StringPool.BLANK);
		String templateName = preferences.getValue("template", StringPool.BLANK);
		String imageHeader = preferences.getValue("image-header", StringPool.BLANK);
		String imageFoot = preferences.getValue("image-foot", StringPool.BLANK);
		String css = preferences.getValue("css", StringPool.BLANK);

		boolean isHtml = true;

		String subject = StringPool.BLANK;
		String body = StringPool.BLANK;

		String templateContent = ContentUtil.get(ContactWebPortlet.class.getClassLoader(),
				"templates_mail/" + templateName);
		TemplateResource templateResource = new StringTemplateResource("t", templateContent);
		try {
			Template template = TemplateManagerUtil.getTemplate("vm", templateResource, false);

			template.put("url", CTE_URL);
			template.put("title", CTE_TITULO);
			if (Validator.isNotNull(imageHeader)) {
				template.put("imageHeader", urlBase + "/documents/" + consult.getGroupId() + "/" + imageHeader);
			} else {
				template.put("imageHeader", imageHeader);
			}
			if (Validator.isNotNull(imageFoot)) {
				template.put("imageFoot", urlBase + "/documents/" + consult.getGroupId() + "/" + imageFoot);
			} else {
				template.put("imageFoot", imageFoot);
			}
			template.put("languageUtil", LanguageUtil.getLanguage());
			template.put("locale", locale);
			template.put("contact", consult);
			template.put("css", css);

			// The body variable here is a fixed notice instead of the consult's text, while the
			// consult itself stays available to the template as "contact".
			template.put("body", "Una nueva consulta ha sido reenviada a su grupo de usuarios");

			StringWriter stringWriterComplete = new StringWriter();
			template.processTemplate(stringWriterComplete);
			body = stringWriterComplete.toString();
		} catch (Exception ex) {
			log.error(ex.toString());
			return false;
		}

		// sent starts true and is only ever cleared, so if one of three addresses fails, the other
		// two still go out and the method returns false.
		boolean sent = true;
		try {
			subject = CTE_TITULO + " :: " + LanguageUtil.get(httpServletRequest, "email-resend-messagge");

			// A bad address skips only its own mail.
			for (String mail : mails) {
				try {
					InternetAddress mailfrom = new InternetAddress(CTE_MAIL_FROM);
					InternetAddress mailto = new InternetAddress(mail);

					MailMessage mailMessage = new MailMessage();

					mailMessage.setSubject(subject);
					mailMessage.setBody(body);

					mailMessage.setFrom(mailfrom);
					mailMessage.setTo(mailto);

					mailMessage.setHTMLFormat(isHtml);

					MailServiceUtil.sendEmail(mailMessage);
				} catch (Exception e) {
					log.error(e.getMessage());
					sent = false;
				}
			}
			return sent;
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		return false;
	}

}
