/*
 * Drives the contactadmin portlet over HTTP against the test portal. It covers menu visibility,
 * list filtering and ordering, bulk actions, editing, answering by mail with an attachment,
 * forwarding to user groups, CSV export, JSON import and configuration warnings. Consults are
 * seeded straight into the store through _add, and results are checked both in rendered pages and
 * by reading consults back from ConsultLocalServiceUtil. _edit posts a full edit form with fixed
 * field values, and each test appends the fields for the command it runs.
 */
package as.asac.portlet.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import as.asac.portlet.contact.service.model.Consult;
import as.asac.portlet.contact.service.service.ConsultLocalServiceUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.client.api.ContentResponse;
import org.junit.Test;

import standin.Services;
import standin.Stub;

public class ContactAdminPortletTest extends PortalTestCase {

	/**
	 * Layout uuid used for consults tied to a claims page. The list shows it as a
	 * Servicios/Reclamaciones link, and the export names its file after that page.
	 */
	public static final String CLAIMS = "c0a1b2c3-0003-4000-8000-000000000003";

	@Test
	public void testMenuEntry() throws Exception {
		// The admin page offers a Consultas entry pointing at the control-panel view, and the
		// public page has none.
		assertTrue(client.GET(url + ADMIN).getContentAsString().contains(
			"<a href=\"/group/guest/~/control_panel/manage?p_p_id=contactadmin\">Consultas</a>"));
		assertFalse(client.GET(url + PUBLIC).getContentAsString().contains("Consultas</a>"));
	}

	@Test
	public void testListConsults() throws Exception {
		// Create dates rise with each call, so the default newest-first order must put Lista Nueva
		// before Lista Antigua. The type 0 consult checks the tab filter, and the CLAIMS consult
		// checks the page filter.
		_add("Lista Antigua", 1, true, new Date(1000), "");
		_add("Lista Nueva", 1, false, new Date(2000), "");
		_add("Lista Consulta", 0, false, new Date(3000), "");
		_add("Lista Pagina", 1, false, new Date(4000), CLAIMS);

		String page = render(ADMIN, "contactadmin", "type", "1");

		assertTrue(page.indexOf("Lista Nueva") < page.indexOf("Lista Antigua"));
		assertFalse(page.contains("Lista Consulta"));
		assertTrue(page.matches("(?s).*class=\"active\" href=\"[^\"]*_contactadmin_type=1[^\"]*\">Sugerencia.*"));
		assertTrue(page.matches("(?s).*class=\"\" href=\"[^\"]*_contactadmin_type=0[^\"]*\">Consulta<.*"));
		assertTrue(page.contains("_contactadmin_orderByType=asc\">&darr;"));
		assertTrue(page.contains("_contactadmin_layoutUuid=" + CLAIMS + "\">Servicios/Reclamaciones</a>"));

		// Ascending order reverses the pair, and the sort link then offers descending.
		page = render(ADMIN, "contactadmin", "type", "1", "orderByType", "asc");

		assertTrue(page.indexOf("Lista Antigua") < page.indexOf("Lista Nueva"));
		assertTrue(page.matches("(?s).*_contactadmin_orderByType=desc[^\"]*\">&uarr;.*"));

		// The reply filter keeps only consults flagged as replied, which here is Lista Antigua.
		page = render(ADMIN, "contactadmin", "type", "1", "reply", "reply");

		assertTrue(page.contains("Lista Antigua"));
		assertFalse(page.contains("Lista Nueva"));

		// Filtering by page keeps the consult tied to CLAIMS and drops those with no page.
		page = render(ADMIN, "contactadmin", "type", "1", "layoutUuid", CLAIMS);

		assertTrue(page.contains("Lista Pagina"));
		assertFalse(page.contains("Lista Nueva"));
	}

	@Test
	public void testActionsQueries() throws Exception {
		long first = _add("Marcar Uno", 0, false, new Date(), "").getConsultId();
		long second = _add("Marcar Dos", 0, false, new Date(), "").getConsultId();

		// Only the listed id is marked read; the second consult must stay unread.
		action(ADMIN, "contactadmin", "actionsQueries", "cmd", "read", "entryIds", first);

		assertTrue(ConsultLocalServiceUtil.getConsult(first).getRead());
		assertFalse(ConsultLocalServiceUtil.getConsult(second).getRead());

		// entryIds is repeated once per consult, so one action deletes both.
		action(ADMIN, "contactadmin", "actionsQueries", "cmd", "delete", "entryIds", first, "entryIds", second);

		assertNull(consult("Marcar Uno"));
		assertNull(consult("Marcar Dos"));
	}

	@Test
	public void testDeleteConsult() throws Exception {
		long consultId = _add("Borrar", 0, false, new Date(), "").getConsultId();

		// After deletion, the action redirects to the redirect parameter it was given.
		ContentResponse response = action(ADMIN, "contactadmin", "deleteConsult", "consultId", consultId, "redirect", ADMIN);

		assertTrue(response.getHeaders().get("Location").endsWith(ADMIN));
		assertNull(consult("Borrar"));
	}

	@Test
	public void testEditConsult() throws Exception {
		configureAdmin();

		long consultId = _add("Editar", 0, false, new Date(), "").getConsultId();
		String form = ADMIN + "?p_p_id=contactadmin&_contactadmin_mvcPath=/adminportlet/edit_consult.jsp" +
			"&_contactadmin_consultId=" + consultId;

		// An empty subject fails validation. The action redirects back to the edit form, the
		// stored consult keeps its name, and the form shows the error with the rejected input
		// filled back in.
		ContentResponse response = _edit(consultId, "update", "subject", "", "name", "Editar Mal");

		assertTrue(response.getHeaders().get("Location").endsWith(form));
		assertNotNull(consult("Editar"));

		String page = client.GET(url + form).getContentAsString();

		assertTrue(page.contains("Introduzca el asunto."));
		assertTrue(page.contains("value=\"Editar Mal\""));

		// A valid update stores the form values and the read flag, records the acting user's name,
		// and redirects to ADMIN.
		response = _edit(consultId, "update", "read", "true");

		assertTrue(response.getHeaders().get("Location").endsWith(ADMIN));

		Consult consult = ConsultLocalServiceUtil.getConsult(consultId);

		assertEquals("Editada", consult.getName());
		assertEquals("Respuesta", consult.getResponse());
		assertTrue(consult.getRead());
		assertEquals("admin", consult.getUserName());
	}

	@Test
	public void testSendAnswer() throws Exception {
		configureAdmin();
		// Called first to drain mail left by earlier tests, so the later call returns only this
		// answer.
		outbox();

		long consultId = _add("Responder", 0, false, new Date(), "").getConsultId();
		File file = File.createTempFile("informe", ".txt");

		Files.write(file.toPath(), "Informe".getBytes());
		// The send command marks the consult replied, stamps dateResponse and stores the uploaded
		// file under the attached id. It mails the answer to the consult's address, with newlines
		// turned into br tags and the original question quoted below a rule.
		_edit(consultId, "send", "response", "Linea 1\nLinea 2", "attached1", file);

		Consult consult = ConsultLocalServiceUtil.getConsult(consultId);

		assertTrue(consult.getReply());
		assertNotNull(consult.getDateResponse());
		assertTrue(new File(data, "dl/" + consult.getAttached()).isDirectory());

		List<String> mails = outbox();

		assertEquals(1, mails.size());
		assertTrue(mails.get(0).contains("To: editada@example.com"));
		assertTrue(mails.get(0).contains("Subject: ASAC :: Respuesta a su consulta"));
		assertTrue(mails.get(0).contains("Linea 1<br/>Linea 2<br />----------------------------<br />Pregunta"));
		assertTrue(mails.get(0).contains("filename=" + file.getName()));
	}

	@Test
	public void testForward() throws Exception {
		configureAdmin();

		long consultId = _add("Reenviar", 0, false, new Date(), "").getConsultId();

		// The first forward goes to group 101 and the second to group 102 with read set.
		// Afterwards both traces and the addressee list have grown, and read is cleared despite
		// the submitted value.
		_edit(consultId, "redo", "userGroupId", "101");
		// Drains the first forward's mail so that the count below covers only the second forward.
		outbox();
		_edit(consultId, "redo", "userGroupId", "102", "read", "true");

		Consult consult = ConsultLocalServiceUtil.getConsult(consultId);

		assertEquals("Atencion,Soporte", consult.getResendToTrace());
		assertEquals("Atencion", consult.getResendByTrace());
		assertEquals("buzon@asac.local,soporte@asac.local", consult.getAddressee());
		assertTrue(consult.getResend());
		assertFalse(consult.getRead());

		List<String> mails = outbox();

		assertEquals(2, mails.size());
		assertTrue(String.join("", mails).contains("To: sergio@asac.local"));
		assertTrue(mails.get(0).contains("Una nueva consulta ha sido reenviada a su grupo de usuarios"));

		// Empties the acting user's groups for one forward and restores them in the finally block,
		// so later tests see the user unchanged. The forward still records its target group.
		Map<String, Object> admin = Stub.map(Services.instance.user(10));
		Object userGroups = admin.put("userGroups", Collections.emptyList());

		consultId = _add("Reenviar Sin Grupo", 0, false, new Date(), "").getConsultId();

		try {
			_edit(consultId, "redo", "userGroupId", "102");
		}
		finally {
			admin.put("userGroups", userGroups);
		}

		assertEquals("Soporte", ConsultLocalServiceUtil.getConsult(consultId).getResendToTrace());
	}

	@Test
	public void testExport() throws Exception {
		// The quote in the name checks CSV escaping, where it is doubled inside the quoted field.
		// Date 0 checks the export's date format and time zone.
		_add("Com\"illas", 0, false, new Date(0), CLAIMS);

		// Lifecycle 2 makes this a resource request, which reaches the export resource for the
		// selected page.
		ContentResponse response = request(ADMIN, "contactadmin",
			"&p_p_lifecycle=2&p_p_resource_id=export&_contactadmin_selectedLayout=" + CLAIMS);
		String[] lines = response.getContentAsString().split("\n");

		assertEquals("attachment; filename=\"Reclamaciones.csv\"", response.getHeaders().get("Content-Disposition"));
		assertEquals("\"Nombre\";\"Apellidos\";\"Asunto\";\"D.N.I.\";\"Dirección\";\"Teléfono\";\"Móvil\";\"Consulta\";" +
			"\"Correo electrónico\";\"Fecha\"", lines[0]);
		assertEquals("\"Com\"\"illas\";\"Perez\";\"Hola\";\"\";\"\";\"\";\"\";\"Pregunta\";\"editada@example.com\";" +
			"\"01-01-1970 01:00\"", lines[1]);
		assertEquals(2, lines.length);
	}

	@Test
	public void testImport() throws Exception {
		_add("Anterior", 0, false, new Date(), "");
		// An import with empty JSON must leave existing consults alone even with delete set.
		action(ADMIN, "contactadmin", "importConsults", "json", "", "entity", "Contact_Consult", "delete", "true");

		assertNotNull(consult("Anterior"));

		// Holds three records: a valid one in group 20, one for another group, and one with an
		// unparsable date. Only the first may be stored, while the delete flag clears the consults
		// already in the group.
		String json = "{\"Contact_Consult\": [{\"groupId\": 20, \"type_\": 1, \"name\": \"Importada\", " +
			"\"privacy\": 1, \"read_\": 2, \"reply\": 1, \"createDate\": \"2024-01-02 10:00:00\", \"layoutUuid\": \"" +
			CLAIMS + "\", \"attached\": \"http:\\/\\/old\\/documents\\/20\\/0\\/condiciones.txt\", " +
			"\"userAttached\": \"http://old/documents/20/0/condiciones.txt\"}, {\"groupId\": 99, \"name\": \"Ajena\"}, " +
			"{\"groupId\": 20, \"name\": \"Mala\", \"createDate\": \"ayer\"}]}";

		action(ADMIN, "contactadmin", "importConsults", "json", json, "entity", "Contact_Consult", "dateFormat",
			"yyyy-MM-dd HH:mm:ss", "groupId", "20", "delete", "true");

		assertNull(consult("Anterior"));
		assertNull(consult("Ajena"));
		assertNull(consult("Mala"));

		Consult consult = consult("Importada");

		// Numeric flags count as true only for 1, so read_ given as 2 loads as false.
		assertEquals(1, consult.getType());
		assertTrue(consult.getPrivacy());
		assertFalse(consult.getRead());
		assertTrue(consult.getReply());
		assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-01-02 10:00:00"),
			consult.getCreateDate());
		assertEquals(CLAIMS, consult.getLayoutUuid());
		// Imported consults take the importing user's name, and the attached document URLs are
		// copied into the document library as new entries.
		assertEquals("Administrador Sitio", consult.getUserName());
		assertTrue(render(ADMIN, "contactadmin", "type", "1", "layoutUuid", CLAIMS).contains("Importada"));

		for (String fileEntryId : new String[] {consult.getAttached(), consult.getUserAttached()}) {
			assertEquals("Condiciones del servicio", new String(Files.readAllBytes(
				new File(data, "dl/" + fileEntryId + "/condiciones.txt").toPath())));
		}
	}

	@Test
	public void testConfigureAdmin() throws Exception {
		// An empty sender and admin group 102 raise a warning on the list and limit the forward
		// choices to that group.
		configure("contactadmin", "preferences--mailfrom--", "", "adminUserGroupIds", "102");

		assertTrue(render(ADMIN, "contactadmin").contains("Falta configurar el remitente de las respuestas."));

		long consultId = _add("Configurar", 0, false, new Date(), "").getConsultId();
		String form = render(ADMIN, "contactadmin", "mvcPath", "/adminportlet/edit_consult.jsp", "consultId",
			String.valueOf(consultId));

		assertTrue(form.contains("<option value=\"102\">Soporte</option>"));
		assertFalse(form.contains("Atencion</option>"));

		// A full configuration clears the warning, and the configuration page then shows group 101
		// preselected.
		configureAdmin();

		assertFalse(render(ADMIN, "contactadmin").contains("alert"));
		assertTrue(client.GET(url + "/config/contactadmin").getContentAsString().contains(
			"<option selected value=\"101\">Atencion</option>"));
	}

	/**
	 * Seeds a consult in group 20 and company 1 with a nanoTime key, so repeated calls get
	 * distinct ids. The fixed sender details are the values the mail, export and edit assertions
	 * expect.
	 */
	private static Consult _add(String name, int type, boolean reply, Date createDate, String layoutUuid) {
		Consult consult = ConsultLocalServiceUtil.createConsult(System.nanoTime());

		consult.setGroupId(20);
		consult.setCompanyId(1);
		consult.setName(name);
		consult.setSurname("Perez");
		consult.setMail("editada@example.com");
		consult.setSubject("Hola");
		consult.setQuery("Pregunta");
		consult.setPrivacy(true);
		consult.setType(type);
		consult.setReply(reply);
		consult.setCreateDate(createDate);
		consult.setLayoutUuid(layoutUuid);

		return ConsultLocalServiceUtil.addConsult(consult);
	}

	/**
	 * Posts editConsult with a redirect to ADMIN on success and to the edit form otherwise, plus
	 * fixed values for the required fields. The caller's fields follow them in the request.
	 */
	private static ContentResponse _edit(long consultId, String cmd, Object... fields) throws Exception {
		return action(ADMIN, "contactadmin", "editConsult", merge(new Object[] {
			"cmd", cmd, "consultId", consultId, "redirect", ADMIN, "redirectForm",
			ADMIN + "?p_p_id=contactadmin&_contactadmin_mvcPath=/adminportlet/edit_consult.jsp&_contactadmin_consultId=" +
				consultId, "name", "Editada", "surname", "Perez", "address", "Calle Mayor", "mail", "editada@example.com", "subject", "Duda",
			"query", "Pregunta", "response", "Respuesta"
		}, fields).toArray());
	}

}
