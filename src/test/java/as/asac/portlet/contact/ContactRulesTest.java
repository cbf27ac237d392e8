/*
 * Calls the portlet's helper and validator classes directly, without HTTP, on preferences built
 * from key and value pairs and on hand-made consults. Each test pins down one rule: validation
 * error keys and their order, defaults blanked by cleanDefaults, address joining, group mail
 * lookup and JSON-to-consult conversion.
 */
package as.asac.portlet.contact;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import as.asac.portlet.contact.service.model.Consult;
import as.asac.portlet.contact.util.AdminPortletUtil;
import as.asac.portlet.contact.util.ContactUtil;
import as.asac.portlet.contact.util.LayoutUtil;
import as.asac.portlet.contact.validators.ValidateAdminConfig;
import as.asac.portlet.contact.validators.ValidateConfig;
import as.asac.portlet.contact.validators.ValidateContact;
import as.asac.portlet.contact.validators.ValidatePublicConfig;

import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.service.GroupLocalServiceUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.portlet.PortletPreferences;

import org.junit.Test;

import standin.PortletObjects.Prefs;
import standin.Services;
import standin.Stub;

/** The rules the jobs rest on, and the two public calls that no handler reaches. */
public class ContactRulesTest extends PortalTestCase {

	@Test
	public void testGetLayoutByTypeSettingsKey() {
		assertEquals("Reclamaciones", LayoutUtil.getLayoutByTypeSettingsKey(20, "form", "claim").getName(Locale.ROOT));
		assertNull(LayoutUtil.getLayoutByTypeSettingsKey(20, "form", "none"));
	}

	@Test
	public void testGetEmail() throws Exception {
		// Group 30 has a contact mail configured and group 20 does not, and the missing case
		// yields an empty string rather than null.
		assertEquals("info@asac.local", ContactUtil.getEmail(GroupLocalServiceUtil.getGroup(30)));
		assertEquals("", ContactUtil.getEmail(GroupLocalServiceUtil.getGroup(20)));
	}

	@Test
	public void testValidateContact() {
		Consult consult = new Consult();

		// An empty consult with confirmation on lists each missing required field in a fixed
		// order. Phone and enterprise are absent because they are not shown by default.
		assertEquals(Arrays.asList("contact-error-name", "contact-error-surname", "contact-error-address", "contact-error-mail",
			"contact-error-repeat-mail", "contact-error-subject", "contact-error-query", "contact-error-privacy"),
			_validate(_prefs(), consult, "", true));

		consult.setName("Nombre");
		consult.setSurname("Ruiz");
		consult.setAddress("Calle Mayor");
		consult.setMail("mal");
		consult.setSubject("Hola");
		consult.setQuery("Texto");
		consult.setPrivacy(true);

		// With a mail present, format and matching are checked instead: both addresses are
		// malformed and differ, giving three mail errors. The name error comes from Nombre, which
		// counts as the unfilled default text.
		assertEquals(Arrays.asList("contact-error-name", "contact-error-notvalidmail", "contact-error-notvalidrepeatmail",
			"contact-error-distinctmail"), _validate(_prefs(), consult, "mal2", true));

		consult.setName("Ana");
		consult.setMail("ana@example.com");

		assertEquals(Arrays.asList("contact-error-distinctmail"),
			_validate(_prefs(), consult, "otra@example.com", true));
		// Without confirmation, the repeated mail is not checked at all.
		assertEquals(Collections.emptyList(), _validate(_prefs(), consult, "", false));
		// A required flag counts only when its field is shown, and TRUE is accepted in any case,
		// while a value such as yes adds no error.
		assertEquals(Arrays.asList("contact-error-phone"),
			_validate(_prefs("phoneShow", "true", "phoneRequired", "TRUE"), consult, "", false));
		assertEquals(Collections.emptyList(), _validate(_prefs("phoneShow", "false", "phoneRequired", "true",
			"enterpriseShow", "true", "enterpriseRequired", "yes"), consult, "", false));
		// Turning mailRequired and addressRequired off removes those errors even with confirmation
		// on.
		assertEquals(Collections.emptyList(), _validate(_prefs("mailRequired", "false", "addressRequired", "false"), new Consult() {
			{
				setName("Ana");
				setSurname("Ruiz");
				setSubject("Hola");
				setQuery("Texto");
				setPrivacy(true);
			}
		}, "", true));
	}

	@Test
	public void testValidateConfigs() {
		// Only domain and body-admin are set, so each validator reports the same four missing
		// settings under its own prefix, and the public one adds the client check.
		PortletPreferences prefs = _prefs("domain", "d", "body-admin", "b");

		assertEquals(Arrays.asList("config-error-mailfrom", "config-error-mailto", "config-error-title",
			"config-error-template"), ValidateConfig.validate(prefs));
		assertEquals(Arrays.asList("config-error-mailfrom", "config-error-mailto", "config-error-title",
			"config-error-template", "config-error-client"), ValidatePublicConfig.validate(prefs));
		assertEquals(Arrays.asList("admin-config-error-mailfrom", "admin-config-error-mailto",
			"admin-config-error-title", "admin-config-error-template"), ValidateAdminConfig.validate(prefs));
	}

	@Test
	public void testCleanDefaults() {
		Consult consult = new Consult();

		consult.setName("Nombre");
		consult.setQuery("Escriba aquí su consulta");
		consult.setSubject("Asunto propio");
		// Values equal to their default placeholder text are blanked and custom ones kept. With
		// the guest- prefix, the name no longer matches its default, so it stays.
		ContactUtil.cleanDefaults(_prefs(), consult, Locale.ROOT, "", null);

		assertEquals("", consult.getName());
		assertEquals("", consult.getQuery());
		assertEquals("Asunto propio", consult.getSubject());

		consult.setName("Nombre");
		ContactUtil.cleanDefaults(_prefs(), consult, Locale.ROOT, "guest-", null);

		assertEquals("Nombre", consult.getName());
	}

	@Test
	public void testGetFullAddress() {
		Consult consult = new Consult();

		consult.setAddress("Calle 3");
		consult.setNumber("3");
		consult.setFloorGate("3");

		assertEquals("Calle 3 3 3", ContactUtil.getFullAddress(consult));
	}

	@Test
	public void testGetEmailsUserGroup() {
		// A group with no matching users gives an empty array, not null.
		assertArrayEquals(new String[0], ContactUtil.getEmailsUserGroup("ug-soporte", 2, true));
		assertEquals("atencion@asac.local",
			ContactUtil.getUserGroupEmail(Services.instance.fetchUserGroupByUuidAndCompanyId("ug-atencion", 1)));
	}

	@Test
	public void testGetConsultByJSONObject() throws Exception {
		ThemeDisplay themeDisplay = new ThemeDisplay();

		themeDisplay.setScopeGroupId(20);
		themeDisplay.setUser(Services.instance.user(10));

		// The mapping ignores unknown keys such as nif and reads both 1 and the string 1 as true.
		// It leaves groupId at 0 instead of taking the record's value, parses dates with the given
		// format, keeps empty dates null and clears an attachment path it cannot resolve.
		Consult consult = AdminPortletUtil.getConsultByJSONObject(JSONFactoryUtil.createJSONObject(
			"{\"nif\": \"1X\", \"document\": \"2Y\", \"resend\": 1, \"privacy\": \"1\", \"reply\": 0, \"groupId\": 7, " +
				"\"dateResponse\": \"\", \"modifiedDate\": \"03/02/2024\", \"attached\": \"/documents/20/0/nada.pdf\"}"),
			new SimpleDateFormat("dd/MM/yyyy"), themeDisplay, "contactadmin", false);

		assertEquals("2Y", consult.getDocument());
		assertTrue(consult.getResend());
		assertTrue(consult.getPrivacy());
		assertFalse(consult.getReply());
		assertEquals(0, consult.getGroupId());
		assertEquals(null, consult.getDateResponse());
		assertEquals(new SimpleDateFormat("dd/MM/yyyy").parse("03/02/2024"), consult.getModifiedDate());
		assertEquals("", consult.getAttached());
	}

	@Test
	public void testFilterQueries() {
		Consult onPage = _consult("uuid-1", true);
		Consult unanswered = _consult("uuid-2", false);
		List<Consult> consults = Arrays.asList(onPage, unanswered);

		assertEquals(Collections.emptyList(), AdminPortletUtil.filterQueries(consults, "", ""));
		assertEquals(Arrays.asList(unanswered), AdminPortletUtil.filterQueries(consults, "uuid-2", "x"));
		assertEquals(consults, AdminPortletUtil.filterQueries(consults, "uuid-1", "x"));
	}

	private static Consult _consult(String layoutUuid, boolean reply) {
		Consult consult = new Consult();

		consult.setLayoutUuid(layoutUuid);
		consult.setReply(reply);

		return consult;
	}

	/**
	 * Builds preferences from alternating key and value arguments, so an odd count would index
	 * past the end.
	 */
	private static PortletPreferences _prefs(String... values) {
		Prefs prefs = new Prefs();

		for (int i = 0; i < values.length; i += 2) {
			prefs.setValue(values[i], values[i + 1]);
		}

		return Stub.of(PortletPreferences.class, prefs);
	}

	/**
	 * Fixes the locale and prefix so that each test varies only the preferences, the consult, the
	 * repeated mail and the confirm flag.
	 */
	private static List<String> _validate(PortletPreferences prefs, Consult consult, String repeat, boolean confirm) {
		return ValidateContact.validate(prefs, consult, repeat, confirm, Locale.ROOT, "", null);
	}

}
