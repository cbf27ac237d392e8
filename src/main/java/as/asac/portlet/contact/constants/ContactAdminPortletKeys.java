/*
 * Constants that name the admin portlet and its form navigator entry.
 */
package as.asac.portlet.contact.constants;

public class ContactAdminPortletKeys {

	public static final String CONTACTADMIN = "contactadmin";

	public static final String FORM_NAVIGATOR_CONTACT = "contact";

}
