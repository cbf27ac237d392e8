/*
 * Holds the portlet name of the contact web portlet.
 */
package as.asac.portlet.contact.constants;

public class ContactWebPortletKeys {

	public static final String ContactWeb = "contactweb";

}
