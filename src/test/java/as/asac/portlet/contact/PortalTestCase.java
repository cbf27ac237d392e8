/*
 * Base class of the portlet tests. It boots the portal once, on a free port with a fresh temporary
 * data folder, and offers static helpers that act as a browser. request builds a portlet URL and,
 * when fields are given, a multipart POST with each name put under the portlet's namespace.
 * action, render and configure add the lifecycle and parameters on top of request. submit and
 * configureContactForm fill in a complete valid set of defaults through merge. consult reads the
 * stored consults of the guest site, and outbox returns and deletes the mail files written so far.
 */
package as.asac.portlet.contact;

import as.asac.portlet.contact.service.model.Consult;
import as.asac.portlet.contact.service.service.ConsultLocalServiceUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.util.MultiPartContentProvider;
import org.eclipse.jetty.client.util.PathContentProvider;
import org.eclipse.jetty.client.util.StringContentProvider;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.BeforeClass;

import standin.StandInPortal;

/**
 * Starts the stand-in portal once and drives it as a browser does: pages, forms posted to action
 * URLs (fields namespaced for the portlet), resource URLs.
 */
public abstract class PortalTestCase {

	public static final String ADMIN = "/group/guest/~/control_panel/manage";

	public static final String PUBLIC = "/web/guest/contacto";

	@BeforeClass
	public static void startPortal() throws Exception {
		// JUnit runs @BeforeClass once for each test class; the static client makes later classes
		// reuse the running portal and its data.
		if (client == null) {
			data = Files.createTempDirectory("standin").toFile();

			// Port 0 lets the server pick a free port; the real one is read from its first
			// connector below.
			Server server = StandInPortal.start(0, data);

			url = "http://127.0.0.1:" + ((ServerConnector)server.getConnectors()[0]).getLocalPort();
			client = new HttpClient();
			// Redirects are left to the tests, which check the 302 status and the Location header
			// themselves.
			client.setFollowRedirects(false);
			client.start();
		}
	}

	/** Sends the fields (name, value, ...; a File value is uploaded) to a portlet URL of the page. */
	protected static ContentResponse request(String page, String portletId, String query, Object... fields)
		throws Exception {

		// query must begin with & because it is appended after p_p_id.
		Request request = client.newRequest(url + page + "?p_p_id=" + portletId + query);

		// Without fields the request stays a plain GET; with fields it becomes a multipart POST.
		if (fields.length > 0) {
			MultiPartContentProvider multipart = new MultiPartContentProvider();

			// fields alternate name and value, so an odd count fails with an index out of bounds.
			for (int i = 0; i < fields.length; i += 2) {
				// For example, portlet contactweb and name type give _contactweb_type, the prefix
				// that the portal strips off when it builds the portlet's parameters.
				String name = "_" + portletId + "_" + fields[i];

				if (fields[i + 1] instanceof File) {
					File file = (File)fields[i + 1];

					multipart.addFilePart(name, file.getName(), new PathContentProvider(file.toPath()), null);
				}
				else {
					// Values that are not files, such as numbers or booleans, are sent as their
					// text.
					multipart.addFieldPart(name, new StringContentProvider(String.valueOf(fields[i + 1])), null);
				}
			}

			// Closing ends the multipart body; it must happen before the request is sent.
			multipart.close();
			request.method(HttpMethod.POST).content(multipart);
		}

		return request.send();
	}

	protected static ContentResponse action(String page, String portletId, String name, Object... fields)
		throws Exception {

		// p_p_lifecycle=1 is the action phase; the action name travels in the namespaced
		// javax.portlet.action parameter.
		return request(page, portletId, "&p_p_lifecycle=1&_" + portletId + "_javax.portlet.action=" + name, fields);
	}

	protected static String render(String page, String portletId, String... params) throws Exception {
		StringBuilder query = new StringBuilder();

		// params alternate name and value and are appended without URL encoding.
		for (int i = 0; i < params.length; i += 2) {
			query.append("&_").append(portletId).append("_").append(params[i]).append("=").append(params[i + 1]);
		}

		return request(page, portletId, query.toString()).getContentAsString();
	}

	protected static ContentResponse configure(String portletId, Object... fields) throws Exception {
		// cmd=update and portletResource go first, then the given fields; all of them are posted
		// to the portlet's /config page.
		List<Object> all = new ArrayList<>(Arrays.asList("cmd", "update", "portletResource", portletId));

		all.addAll(Arrays.asList(fields));

		return request("/config/" + portletId, portletId, "&p_p_lifecycle=1", all.toArray());
	}

	/** A complete contact form configuration; the given preferences replace the defaults. */
	protected static void configureContactForm(String... preferences) throws Exception {
		List<Object> fields = merge(new Object[] {
			"mailfrom", "web@asac.local", "mailto", "buzon@asac.local", "domain", "http://asac.local", "title", "ASAC",
			"template", "default.vm", "body-admin", "Consulta de $contact.name", "body-client", "Recibida",
			"captcha", "false", "confirmation-mail", "true", "userGroups", "ug-atencion", "sendToUsersGroup", "false",
			"nameRequired", "true", "surnameShow", "true", "phoneShow", "false", "phoneRequired", "false"
		}, preferences);

		// Even indexes hold names, so mailfrom becomes preferences--mailfrom--. Because the full
		// default set goes out each time, a preference set by an earlier call is reset unless it
		// is given again.
		for (int i = 0; i < fields.size(); i += 2) {
			fields.set(i, "preferences--" + fields.get(i) + "--");
		}

		configure("contactweb", fields.toArray());
	}

	protected static void configureAdmin() throws Exception {
		// adminUserGroupIds appears twice, which sends two values, 101 and 102, under one name.
		configure("contactadmin", "preferences--mailfrom--", "admin@asac.local", "preferences--mailto--",
			"buzon@asac.local", "preferences--domain--", "http://asac.local", "preferences--title--", "ASAC",
			"preferences--template--", "default.vm", "adminUserGroupIds", "101", "adminUserGroupIds", "102");
	}

	/** Sends a valid contact form whose name is the given one, with the fields given over it. */
	protected static ContentResponse submit(String name, Object... fields) throws Exception {
		// renderUrl is expected back as the redirect target; the other defaults form a valid
		// consult, so only the given fields can cause errors.
		return action(PUBLIC, "contactweb", "addContact", merge(new Object[] {
			"renderUrl", PUBLIC, "type", "0", "name", name, "surname", "Perez", "address", "Calle Mayor", "mail",
			"juan@example.com", "repeat-mail", "juan@example.com", "subject", "Hola", "query", "Pregunta", "privacy", "true"
		}, fields).toArray());
	}

	protected static List<Object> merge(Object[] defaults, Object... fields) {
		List<Object> all = new ArrayList<>(Arrays.asList(defaults));

		for (int i = 0; i < fields.length; i += 2) {
			// A value is replaced in place only when the first match sits at an even index, that
			// is, on a name. A match at an odd index is a value equal to the name, and then the
			// pair is appended. For example, type,2 over the submit defaults replaces 0 at index
			// 3, while userAttached is appended.
			int index = all.indexOf(fields[i]);

			if ((index >= 0) && (index % 2 == 0)) {
				all.set(index + 1, fields[i + 1]);
			}
			else {
				all.add(fields[i]);
				all.add(fields[i + 1]);
			}
		}

		return all;
	}

	protected static Consult consult(String name) {
		// Group 20 is the seeded guest site; the first consult with that name is returned, or null
		// when there is none.
		for (Consult consult : ConsultLocalServiceUtil.getConsultsByGroupId(20)) {
			if (consult.getName().equals(name)) {
				return consult;
			}
		}

		return null;
	}

	/** The mails written since the last call, each as its .eml text. */
	protected static List<String> outbox() throws Exception {
		List<String> mails = new ArrayList<>();
		File[] files = new File(data, "outbox").listFiles();

		// Mail files are named by their send time in milliseconds, a hyphen and a counter value,
		// so sorting by name keeps the sending order.
		Arrays.sort(files);

		for (File file : files) {
			mails.add(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			// Deleting each file once it is read makes the next call return only newer mails.
			file.delete();
		}

		return mails;
	}

	/**
	 * Set once by startPortal and shared by all tests.
	 */
	protected static HttpClient client;
	protected static File data;
	protected static String url;

}
