package as.asac.portlet.contact.util;

import com.liferay.portal.kernel.dao.orm.DynamicQuery;
import com.liferay.portal.kernel.dao.orm.RestrictionsFactoryUtil;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;

import java.util.Collections;
import java.util.NoSuchElementException;

public class LayoutUtil {
	
	private static Log log = LogFactoryUtil.getLog(LayoutUtil.class);
	
	/**
	 * Returns the layout of the group whose typeSettings contains the text key=value, or null when
	 * none matches or the query fails.
	 */
	public static Layout getLayoutByTypeSettingsKey(long groupId, String key, String value){
		
		Layout layout = null;
		DynamicQuery dynamicQuery = LayoutLocalServiceUtil.dynamicQuery();
		dynamicQuery.add(RestrictionsFactoryUtil.eq("groupId", groupId));
		// The pattern matches key=value anywhere in the settings text. For example, key "a" and
		// value "1" give the pattern %a=1%.
		dynamicQuery.add(RestrictionsFactoryUtil.like("typeSettings", "%" + key + "=" + value + "%"));
		try {
			 // When several match, Collections.max picks by Layout's natural ordering.
			 layout = Collections.max(LayoutLocalServiceUtil.dynamicQuery(dynamicQuery));
		} catch (SystemException e) {
			log.error(e);
		} catch (NoSuchElementException e) {
			// No layout matches.
		}
		
		return layout;
	} 

}
