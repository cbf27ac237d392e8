/*
 * Exercises the contact portlet over HTTP against the portal that PortalTestCase starts once per
 * run. Each test first rewrites the whole form configuration with configureContactForm. It then
 * loads the public contact page or posts the form with submit, and checks the outcome through the
 * stored consults, found by their submitted name, and through the mails drained from the outbox.
 * Preferences, consults and mails outlive a single test. So each test resets the configuration,
 * the tests that count mails drain the outbox first, and each submission uses a name that no other
 * test uses.
 */
package as.asac.portlet.contact;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import as.asac.portlet.contact.service.model.Consult;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.jetty.client.api.ContentResponse;
import org.junit.Test;

public class ContactWebPortletTest extends PortalTestCase {

	@Test
	public void testShowForm() throws Exception {
		// An empty sender replaces the default one, so the page is expected to show the
		// missing-sender message and no form at all.
		configureContactForm("mailfrom", "", "phoneShow", "true");

		String page = client.GET(url + PUBLIC).getContentAsString();

		assertTrue(page.contains("Falta configurar el remitente de los correos."));
		assertFalse(page.contains("<form"));

		// Each configureContactForm call sends the full default set, so the sender is back to its
		// default here and only the listed preferences differ from it.
		configureContactForm("phoneShow", "true", "phoneRequired", "true", "surnameShow", "false");
		page = client.GET(url + PUBLIC).getContentAsString();

		assertTrue(page.contains("p_p_id=contactweb&amp;p_p_lifecycle=1&amp;_contactweb_javax.portlet.action=addContact"));
		assertTrue(page.contains("Teléfono *"));
		assertFalse(page.contains("_contactweb_surname"));
		assertTrue(page.contains("_contactweb_repeat-mail"));
		// The option comes from the default userGroups preference and the seeded user group
		// ug-atencion, whose name is Atencion.
		assertTrue(page.contains("<option value=\"ug-atencion\">Atencion</option>"));
		assertTrue(page.contains("política de protección de datos"));
		// Captcha is off in the defaults, so no captcha resource URL is rendered.
		assertFalse(page.contains("captchaURL"));
	}

	@Test
	public void testSendConsult() throws Exception {
		configureContactForm();
		configure("contactweb", "subjectPreference_es_ES", "Asunto fijo");
		// Drains mails left by earlier tests, so the count below covers only this submission.
		outbox();

		File attachment = File.createTempFile("factura", ".txt");

		Files.write(attachment.toPath(), "Factura".getBytes());

		ContentResponse response = submit("Envio", "type", "2", "query", "Una <duda>", "userAttached", attachment);

		// The client does not follow redirects, so the action's 302 is seen directly; its Location
		// ends with the renderUrl that submit sends.
		assertEquals(302, response.getStatus());
		assertTrue(response.getHeaders().get("Location").endsWith(PUBLIC));

		Consult consult = consult("Envio");

		assertEquals(2, consult.getType());
		// The fixed es_ES subject preference is expected to win over the subject Hola that submit
		// sends.
		assertEquals("Asunto fijo", consult.getSubject());
		// The query is expected back with its angle brackets HTML-escaped.
		assertEquals("Una &lt;duda&gt;", consult.getQuery());
		// The uuid of the seeded Contacto layout, the one whose settings hold contactweb with
		// form=contact.
		assertEquals("c0a1b2c3-0001-4000-8000-000000000001", consult.getLayoutUuid());
		assertEquals("buzon@asac.local,atencion@asac.local", consult.getAddressee());
		assertFalse(consult.getRead());
		assertTrue(consult.getPrivacy());
		// Uploads are stored under dl/<fileEntryId>/, so userAttached is expected to hold that id.
		assertTrue(new File(data, "dl/" + consult.getUserAttached()).isDirectory());

		List<String> mails = outbox();

		// Expected: one mail per addressee in the order of the addressee list, then the
		// confirmation to the sender's address, since confirmation-mail is true by default.
		assertEquals(3, mails.size());
		assertTrue(mails.get(0).contains("To: buzon@asac.local"));
		assertTrue(mails.get(0).contains("Consulta de Envio"));
		assertTrue(mails.get(1).contains("To: atencion@asac.local"));
		assertTrue(mails.get(2).contains("To: juan@example.com"));
		assertTrue(mails.get(2).contains("Recibida"));
		assertTrue(client.GET(url + PUBLIC).getContentAsString().contains("Su consulta se ha enviado correctamente"));
	}

	@Test
	public void testSendConsultWithErrors() throws Exception {
		configureContactForm();
		outbox();

		ContentResponse response = submit("Errores", "repeat-mail", "otro@example.com", "privacy", "false");

		// 200 instead of a redirect: the form is rendered again with its errors, nothing is stored
		// and no mail goes out.
		assertEquals(200, response.getStatus());
		assertNull(consult("Errores"));
		assertTrue(outbox().isEmpty());

		String page = response.getContentAsString();

		assertTrue(page.contains("Los correos electrónicos no coinciden."));
		assertTrue(page.contains("Debe aceptar la política de protección de datos."));
		// The entered name is expected to be kept in the re-rendered form.
		assertTrue(page.contains("value=\"Errores\""));
	}

	@Test
	public void testAddressees() throws Exception {
		configureContactForm("userGroups", "ug-atencion,ug-soporte");
		submit("Todos");
		// Choosing one group is expected to add only that group's address to mailto.
		submit("Elegido", "recipients", "ug-soporte");
		// With sendToUsersGroup on, Miembros expects the mailto addresses followed by the mails of
		// ug-atencion's members, admin and ana, both seeded with memberOf 101.
		configureContactForm("mailto", "buzon@asac.local,atencion@asac.local", "sendToUsersGroup", "true");
		submit("Miembros", "recipients", "ug-atencion");

		assertEquals("buzon@asac.local,atencion@asac.local,soporte@asac.local", consult("Todos").getAddressee());
		assertEquals("buzon@asac.local,soporte@asac.local", consult("Elegido").getAddressee());
		assertEquals("buzon@asac.local,atencion@asac.local,admin@asac.local,ana@asac.local",
			consult("Miembros").getAddressee());
	}

	@Test
	public void testCaptcha() throws Exception {
		configureContactForm("captcha", "true");

		assertTrue(client.GET(url + PUBLIC).getContentAsString().contains("p_p_resource_id=captchaURL"));

		// p_p_lifecycle=2 is the resource phase, whose output goes straight to the HTTP response.
		ContentResponse image = request(PUBLIC, "contactweb", "&p_p_lifecycle=2&p_p_resource_id=captchaURL");

		assertEquals("image/png", image.getMediaType());
		// The first four bytes must be the PNG signature.
		assertArrayEquals(new byte[] {(byte)0x89, 'P', 'N', 'G'}, java.util.Arrays.copyOf(image.getContent(), 4));

		// The captcha text is made of base-36 digits, which never include a hyphen, so no-es can
		// never match.
		ContentResponse response = submit("Captcha", "captchaText", "no-es");

		assertNull(consult("Captcha"));
		assertTrue(response.getContentAsString().contains("El texto de la imagen no es correcto."));
	}

	@Test
	public void testConfigure() throws Exception {
		configureContactForm("title", "Titulo guardado", "nameRequired", "false");
		configure("contactweb", "dataProtection_es_ES", "Texto legal", "subjectPreference_en_US", "Subject");

		String page = client.GET(url + "/config/contactweb").getContentAsString();

		// The configuration page is expected to show the stored values, including the en_US
		// subject.
		assertTrue(page.contains("value=\"Titulo guardado\""));
		assertTrue(page.contains("value=\"Subject\""));
		assertTrue(page.contains(">Texto legal</textarea>"));
		assertTrue(client.GET(url + PUBLIC).getContentAsString().contains("Texto legal"));

		// nameRequired is false, so a consult with an empty name is expected to be stored.
		submit("");

		assertNotNull(consult(""));
	}

}
