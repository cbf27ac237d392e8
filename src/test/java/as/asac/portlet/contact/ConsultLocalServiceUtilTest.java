/*
 * Runs consults through the whole store cycle on a test database: insert, load, update, read
 * marking, group listing, single deletion and group-wide deletion. A second consult outside the
 * group checks that listing and deletion stay within their group.
 */
package as.asac.portlet.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import as.asac.portlet.contact.service.model.Consult;
import as.asac.portlet.contact.service.service.ConsultLocalServiceUtil;

import com.liferay.portal.kernel.exception.PortalException;

import java.util.Date;
import java.util.List;

import org.junit.Test;

/** The consult store, on the HSQLDB data source that the stand-in portal hands to the kernel. */
public class ConsultLocalServiceUtilTest extends PortalTestCase {

	@Test
	public void testStore() throws Exception {
		Consult consult = ConsultLocalServiceUtil.createConsult(900001);

		consult.setGroupId(900);
		consult.setType(2);
		consult.setNumber("7");
		consult.setQuery("Texto");
		consult.setPrivacy(true);
		consult.setCreateDate(new Date(5000));
		ConsultLocalServiceUtil.addConsult(consult);
		// This consult keeps group 0, so listing group 900 must still return exactly one row.
		ConsultLocalServiceUtil.addConsult(ConsultLocalServiceUtil.createConsult(900002));

		Consult stored = ConsultLocalServiceUtil.getConsult(900001);

		assertEquals(2, stored.getType());
		assertEquals("7", stored.getNumber());
		assertEquals("Texto", stored.getQuery());
		// The response was never set, so the stored NULL comes back through the getter as an empty
		// string.
		assertEquals("", stored.getResponse());
		assertTrue(stored.getPrivacy());
		assertFalse(stored.getRead());
		// Checks that the Date survives the Timestamp round trip exactly.
		assertEquals(new Date(5000), stored.getCreateDate());

		stored.setResponse("Respuesta");
		ConsultLocalServiceUtil.updateConsult(stored);
		ConsultLocalServiceUtil.readConsult(900001);

		assertEquals("Respuesta", ConsultLocalServiceUtil.getConsult(900001).getResponse());
		assertTrue(ConsultLocalServiceUtil.getConsult(900001).getRead());

		List<Consult> consults = ConsultLocalServiceUtil.getConsultsByGroupId(900);

		assertEquals(1, consults.size());
		assertEquals(900001, consults.get(0).getConsultId());

		ConsultLocalServiceUtil.deleteConsult(900001);

		assertTrue(ConsultLocalServiceUtil.getConsultsByGroupId(900).isEmpty());

		try {
			ConsultLocalServiceUtil.getConsult(900001);
			fail();
		}
		catch (PortalException pe) {
		}

		// A second delete must fail inside getConsult rather than pass silently.
		try {
			ConsultLocalServiceUtil.deleteConsult(900001);
			fail();
		}
		catch (PortalException pe) {
		}

		Consult other = ConsultLocalServiceUtil.getConsult(900002);

		// Moving the consult to group 901 first means deleteAllByGroupId(901) removes it only if
		// updateConsult really rewrote groupId.
		other.setGroupId(901);
		ConsultLocalServiceUtil.updateConsult(other);
		ConsultLocalServiceUtil.deleteAllByGroupId(901);

		try {
			ConsultLocalServiceUtil.getConsult(900002);
			fail();
		}
		catch (PortalException pe) {
		}
	}

}
