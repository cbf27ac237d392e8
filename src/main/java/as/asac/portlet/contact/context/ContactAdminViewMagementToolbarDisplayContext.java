/*
 * Builds the management toolbar data for the contact admin list: the bulk actions, the filter
 * groups and the sort links. Each filter and sort link starts from a clone of the portlet URL
 * captured in the constructor. Most of them also return to the first page and carry over the
 * active type, layout and reply filters, so picking one filter keeps the others. Active states
 * come from reading the same request parameters back, so an item is marked active when the current
 * request already holds its value.
 */
package as.asac.portlet.contact.context;

import com.liferay.frontend.taglib.clay.servlet.taglib.util.DropdownGroupItem;
import com.liferay.frontend.taglib.clay.servlet.taglib.util.DropdownItem;
import com.liferay.frontend.taglib.clay.servlet.taglib.util.DropdownItemList;
import com.liferay.frontend.taglib.clay.servlet.taglib.util.SafeConsumer;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.portlet.LiferayPortletRequest;
import com.liferay.portal.kernel.portlet.LiferayPortletResponse;
import com.liferay.portal.kernel.portlet.PortletURLUtil;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.Validator;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.portlet.PortletException;
import javax.portlet.PortletURL;
import javax.servlet.http.HttpServletRequest;

public class ContactAdminViewMagementToolbarDisplayContext {

	public ContactAdminViewMagementToolbarDisplayContext(LiferayPortletRequest liferayPortletRequest,
			LiferayPortletResponse liferayPortletResponse, HttpServletRequest request, Locale locale) {
		this._liferayPortletRequest = liferayPortletRequest;
		this._liferayPortletResponse = liferayPortletResponse;
		this._request = request;
		this._locale = locale;

		// Captured once so that each link builder can clone it. Cloning keeps the parameters set
		// for one item from leaking into other items.
		this._currentURLObj = PortletURLUtil.getCurrent(this._liferayPortletRequest, this._liferayPortletResponse);
	}

	/**
	 * Both entries are quick actions, identified only by their data action value, which the page
	 * must handle. Their labels resolve from language keys against the request.
	 */
	public List<DropdownItem> getActionDropdownItems() {
		return new DropdownItemList() {
			{
				add(SafeConsumer.ignore((DropdownItem dropdownItem) -> {
					dropdownItem.putData("action", "deleteEntries");
					dropdownItem.setIcon("trash");
					dropdownItem.setLabel(LanguageUtil.get(_request, "delete"));
					dropdownItem.setQuickAction(true);
				}));
				add(SafeConsumer.ignore((DropdownItem dropdownItem) -> {
					dropdownItem.putData("action", "readEntries");
					dropdownItem.setIcon("envelope-open");
					dropdownItem.setLabel(LanguageUtil.get(_request, "read"));
					dropdownItem.setQuickAction(true);
				}));
			}
		};
	}

	/**
	 * Groups are added in a fixed order: type, layout (only when layouts is non-empty), reply
	 * status, then sort column. For example, with no layouts the menu shows three groups.
	 */
	public List<DropdownItem> getFilterDropdownItems(List<Layout> layouts) throws PortletException {
		return new DropdownItemList() {
			{
				addGroup(SafeConsumer.ignore((DropdownGroupItem dropdownGroupItem) -> {
					dropdownGroupItem.setDropdownItems(new DropdownItemList() {
						{
							// The three type items share this one base URL and differ only in the
							// type value they set.
							PortletURL navigationURL = _getCurrentSortingURL();

							add(dropdownItem -> {
								// A missing type parameter reads as 0, so the consultation item is
								// active by default.
								dropdownItem.setActive(Validator.equals(_getType(), 0));
								dropdownItem.setHref(navigationURL, "type", "0");

								dropdownItem.setLabel(LanguageUtil.get(_request, "contact-label-consult"));
							});

							add(dropdownItem -> {
								dropdownItem.setActive(Validator.equals(_getType(), 1));
								dropdownItem.setHref(navigationURL, "type", "1");

								dropdownItem.setLabel(LanguageUtil.get(_request, "contact-label-suggestion"));
							});

							add(dropdownItem -> {
								dropdownItem.setActive(Validator.equals(_getType(), 2));
								dropdownItem.setHref(navigationURL, "type", "2");

								dropdownItem.setLabel(LanguageUtil.get(_request, "contact-label-claim"));
							});
						}
					});
					dropdownGroupItem.setLabel(LanguageUtil.get(_request, "type"));
				}));
				// The layout group is left out entirely when there are no layouts, so no empty
				// group heading appears.
				if (layouts.size() > 0) {
					addGroup(SafeConsumer.ignore((DropdownGroupItem dropdownGroupItem) -> {
						dropdownGroupItem.setDropdownItems(_getLayouts(layouts));
						dropdownGroupItem.setLabel(LanguageUtil.get(_request, "admin-filter-by-layout"));
					}));
				}

				addGroup(SafeConsumer.ignore((DropdownGroupItem dropdownGroupItem) -> {
					dropdownGroupItem.setDropdownItems(new DropdownItemList() {
						{
							PortletURL navigationURL = _getCurrentSortingURL();

							add(dropdownItem -> {
								// Neither reply item is active when the reply parameter is absent
								// or holds any other value.
								dropdownItem.setActive(_getNoReply());
								dropdownItem.setHref(navigationURL, "reply", "no-reply");

								dropdownItem.setLabel(LanguageUtil.get(_request, "admin-no-reply"));
							});

							add(dropdownItem -> {
								dropdownItem.setActive(_getReply());
								dropdownItem.setHref(navigationURL, "reply", "reply");

								dropdownItem.setLabel(LanguageUtil.get(_request, "admin-reply"));
							});
						}
					});
					dropdownGroupItem.setLabel(LanguageUtil.get(_request, "admin-filter-by-response"));
				}));

				addGroup(SafeConsumer.ignore((DropdownGroupItem dropdownGroupItem) -> {
					dropdownGroupItem.setDropdownItems(_getOrderByDropdownItems());
					dropdownGroupItem.setLabel(LanguageUtil.get(_request, "order-by"));
				}));
			}
		};
	}

	/**
	 * A missing or non-numeric type parameter reads as 0.
	 */
	private int _getType() {
		return ParamUtil.getInteger(_request, "type");
	}

	private String _getLayoutUuid() {
		return ParamUtil.getString(_request, "layoutUuid", "");
	}

	private boolean _getReply() {
		return Validator.equals(ParamUtil.getString(_request, "reply", ""), "reply");
	}

	private boolean _getNoReply() {
		return Validator.equals(ParamUtil.getString(_request, "reply", ""), "no-reply");
	}

	/**
	 * With no parameters, the list sorts by creation date, descending.
	 */
	public String getOrderByCol() {
		return ParamUtil.getString(_request, "orderByCol", "createDate");
	}

	public String getOrderByType() {
		return ParamUtil.getString(_request, "orderByType", "desc");
	}

	/**
	 * Builds the link for the direction toggle. A current value of "asc" becomes "desc", and
	 * anything else, including the default "desc", becomes "asc".
	 */
	public PortletURL getSortingURL() throws PortletException {
		PortletURL sortingURL = _getCurrentSortingURL();

		sortingURL.setParameter("orderByType", Objects.equals(getOrderByType(), "asc") ? "desc" : "asc");

		return sortingURL;
	}

	private List<DropdownItem> _getOrderByDropdownItems() {
		return new DropdownItemList() {
			{
				add(SafeConsumer.ignore((DropdownItem dropdownItem) -> {
					// With no orderByCol parameter, the create-date item is the active one.
					dropdownItem.setActive("createDate".equals(getOrderByCol()));
					dropdownItem.setHref(_getCurrentSortingURL(), "orderByCol", "createDate");

					dropdownItem.setLabel(LanguageUtil.get(_request, "create-date"));
				}));

				add(SafeConsumer.ignore((DropdownItem dropdownItem) -> {
					dropdownItem.setActive("dateResponse".equals(getOrderByCol()));
					dropdownItem.setHref(_getCurrentSortingURL(), "orderByCol", "dateResponse");

					dropdownItem.setLabel(LanguageUtil.get(_request, "admin-dateResponse"));
				}));
			}
		};
	}

	/**
	 * A layout with a parent is labelled as the parent's name, a slash, then its own name; for
	 * example, "News" under "Home" shows as "Home/News". If the parent can't be fetched, only the
	 * layout's own name is shown. Names are localized with the constructor's locale.
	 */
	private List<DropdownItem> _getLayouts(List<Layout> layouts) throws PortletException, PortalException {
		return new DropdownItemList() {
			{
				// Unlike the other filters, this clone skips _getCurrentSortingURL, so it does not
				// reset cur or re-add type and reply from the request.
				PortletURL navigationURL = PortletURLUtil.clone(_currentURLObj, _liferayPortletResponse);

				for (Layout layout : layouts) {
					Layout parentLayout = Validator.isNotNull(layout.getParentLayoutId())
							? LayoutLocalServiceUtil.fetchLayout(layout.getParentPlid())
							: null;

					String label = Validator.isNotNull(parentLayout)
							? parentLayout.getName(_locale) + "/" + layout.getName(_locale)
							: layout.getName(_locale);

					add(dropdownItem -> {
						dropdownItem.setHref(navigationURL, "layoutUuid", layout.getUuid());
						dropdownItem.setLabel(label);
						// An empty or missing layoutUuid parameter matches no layout, so no layout
						// item is active.
						dropdownItem.setActive(Validator.equals(layout.getUuid(), _getLayoutUuid()));
					});
				}
			}
		};
	}

	/**
	 * Setting cur to 0 sends the user back to the first page after any filter or sort change. Type
	 * is always written, so a missing type becomes an explicit 0. layoutUuid and reply are copied
	 * only when they are non-empty.
	 */
	private PortletURL _getCurrentSortingURL() throws PortletException {
		PortletURL sortingURL = PortletURLUtil.clone(_currentURLObj, _liferayPortletResponse);

		sortingURL.setParameter("cur", "0");

		String layoutUuid = ParamUtil.getString(_request, "layoutUuid");

		String reply = ParamUtil.getString(_request, "reply");

		int type = ParamUtil.getInteger(_request, "type");

		sortingURL.setParameter("type", String.valueOf(type));

		if (Validator.isNotNull(layoutUuid)) {
			sortingURL.setParameter("layoutUuid", layoutUuid);
		}

		if (Validator.isNotNull(reply)) {
			sortingURL.setParameter("reply", reply);
		}

		return sortingURL;
	}

	/**
	 * The base for every link, only ever cloned, never changed directly.
	 */
	private final PortletURL _currentURLObj;
	private final LiferayPortletRequest _liferayPortletRequest;
	private final LiferayPortletResponse _liferayPortletResponse;
	private final HttpServletRequest _request;
	/**
	 * Used only for layout names; other labels take the request's locale through LanguageUtil.
	 */
	private final Locale _locale;
	private static Log _log = LogFactoryUtil.getLog(ContactAdminViewMagementToolbarDisplayContext.class);

}
