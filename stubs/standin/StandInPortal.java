/*
 * Stand-in portal (not Liferay): starts the built module on Jetty (JSPs by Apache Jasper, portlet
 * tags by Apache Pluto's tag library) at 127.0.0.1, port 8080 or -Dstandin.port, data under ./data
 * or -Dstandin.data. It registers the module's components from their OSGI-INF descriptors and
 * serves three kinds of page:
 *   /web/guest/<page>                       a public page of the site guest, as the guest user;
 *   /group/guest/~/control_panel/manage     Site Administration, as the site's administrator;
 *   /config/<portlet>                       a portlet's configuration, as the administrator.
 */
package standin;

import com.liferay.application.list.PanelApp;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.Portlet;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.portlet.ConfigurationAction;
import com.liferay.portal.kernel.portlet.ControlPanelEntry;
import com.liferay.portal.kernel.portlet.PortletPreferencesFactory;
import com.liferay.portal.kernel.portlet.PortletPreferencesFactoryUtil;
import com.liferay.portal.kernel.security.permission.PermissionChecker;
import com.liferay.portal.kernel.security.xml.SecureXMLFactoryProvider;
import com.liferay.portal.kernel.security.xml.SecureXMLFactoryProviderUtil;
import com.liferay.portal.kernel.service.permission.PortletPermission;
import com.liferay.portal.kernel.service.permission.PortletPermissionUtil;
import com.liferay.portal.kernel.servlet.SessionErrors;
import com.liferay.portal.kernel.servlet.SessionMessages;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.upload.UploadPortletRequest;
import com.liferay.portal.kernel.util.DateFormatFactoryUtil;
import com.liferay.portal.kernel.util.HtmlUtil;
import com.liferay.portal.kernel.util.LocalizationUtil;
import com.liferay.portal.kernel.util.MimeTypes;
import com.liferay.portal.kernel.util.MimeTypesUtil;
import com.liferay.portal.kernel.util.Portal;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.Props;
import com.liferay.portal.kernel.util.PropsUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletMode;
import javax.portlet.PortletPreferences;
import javax.portlet.PortletRequest;
import javax.portlet.PortletResponse;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;
import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLInputFactory;

import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.jsp.JettyJspServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.eclipse.jetty.util.resource.Resource;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import standin.PortletObjects.Config;
import standin.PortletObjects.Prefs;
import standin.PortletObjects.Request;
import standin.PortletObjects.Response;

public class StandInPortal extends HttpServlet {

	public static void main(String[] args) throws Exception {
		Server server = start(Integer.getInteger("standin.port", 8080),
			new File(System.getProperty("standin.data", "data")));

		System.out.println("Stand-in portal at " + server.getURI() + "web/guest");
		server.join();
	}

	public static Server start(int port, File data) throws Exception {
		System.setProperty("java.awt.headless", "true");
		Services.boot(data);

		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		URL tld = org.apache.pluto.tags.ActionURLTag.class.getClassLoader().getResource("META-INF/portlet_2_0.tld");

		context.setContextPath("/");
		context.getSessionHandler().setSessionTrackingModes(
			Collections.singleton(javax.servlet.SessionTrackingMode.COOKIE));
		context.setBaseResource(Resource.newResource(StandInPortal.class.getClassLoader().getResource(
			"META-INF/resources")));
		context.setAttribute("org.eclipse.jetty.tlds", Collections.singletonList(tld));
		context.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
		context.addBean(new AbstractLifeCycle() {

			@Override
			protected void doStart() throws Exception {
				new JettyJasperInitializer().onStartup(null, context.getServletContext());
			}

		}, true);
		context.setClassLoader(new java.net.URLClassLoader(new URL[0], StandInPortal.class.getClassLoader()));

		ServletHolder jsp = context.addServlet(JettyJspServlet.class, "*.jsp");

		jsp.setInitParameter("compilerSourceVM", "1.8");
		jsp.setInitParameter("compilerTargetVM", "1.8");
		jsp.setInitParameter("scratchdir", new File(data, "jsp").getAbsolutePath());
		new File(data, "jsp").mkdirs();
		context.addServlet(DefaultServlet.class, "/");

		ServletHolder portal = new ServletHolder(new StandInPortal());

		portal.getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir")));

		for (String path : new String[] {"/web/*", "/group/*", "/config/*"}) {
			context.addServlet(portal, path);
		}

		Server server = new Server(new InetSocketAddress("127.0.0.1", port));

		server.setHandler(context);
		server.start();
		_register(context.getServletContext());

		return server;
	}

	/** Creates the module's components as the OSGi runtime does, from the descriptors bnd writes. */
	private static void _register(ServletContext servletContext) throws Exception {
		File osgiInf = new File(StandInPortal.class.getClassLoader().getResource("OSGI-INF").toURI());
		List<Object[]> references = new ArrayList<>();

		for (File file : osgiInf.listFiles()) {
			Element component = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
				.getDocumentElement();
			Map<String, String> properties = new LinkedHashMap<>();
			NodeList nodes = component.getElementsByTagName("property");

			for (int i = 0; i < nodes.getLength(); i++) {
				Element property = (Element)nodes.item(i);

				properties.put(property.getAttribute("name"), property.hasAttribute("value") ?
					property.getAttribute("value") : property.getTextContent().trim());
			}

			Object instance = Class.forName(((Element)component.getElementsByTagName("implementation").item(0))
				.getAttribute("class")).newInstance();
			String name = properties.get("javax.portlet.name");
			String service = ((Element)component.getElementsByTagName("provide").item(0)).getAttribute("interface");

			if (service.equals(javax.portlet.Portlet.class.getName())) {
				Config config = new Config(name, properties, servletContext);

				((javax.portlet.Portlet)instance).init(config.proxy);
				configs.put(name, config);
				portlets.put(name, (javax.portlet.Portlet)instance);
				preferences.put(name, new Prefs());
			}
			else if (service.equals(ConfigurationAction.class.getName())) {
				configurationActions.put(name, (ConfigurationAction)instance);
			}
			else if (service.equals(PanelApp.class.getName())) {
				panelApps.computeIfAbsent(properties.get("panel.category.key"), key -> new TreeMap<>()).put(
					Integer.valueOf(properties.get("panel.app.order")), (PanelApp)instance);
			}

			NodeList referenceNodes = component.getElementsByTagName("reference");

			for (int i = 0; i < referenceNodes.getLength(); i++) {
				references.add(new Object[] {instance, referenceNodes.item(i)});
			}
		}

		for (Object[] reference : references) {
			Element element = (Element)reference[1];
			String target = element.getAttribute("target").replaceAll(".*=(.*)\\)", "$1");
			Portlet portlet = (Portlet)configs.get(target).portlet;

			Stub.map(portlet).put("controlPanelEntryInstance", Stub.of(ControlPanelEntry.class, new Object() {

				// Access to a control panel portlet here depends only on being administrator of
				// the group, and the permission checker built in _service reports that only for
				// paths outside /web/.
				public boolean hasAccessPermission(PermissionChecker permissionChecker, Group group, Portlet p) {
					return permissionChecker.isGroupAdmin(group.getGroupId());
				}

			}));
			reference[0].getClass().getMethod(element.getAttribute("bind"), Portlet.class).invoke(
				reference[0], portlet);
		}
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			_service(request, response);
		}
		catch (IOException ioe) {
			throw ioe;
		}
		catch (Exception e) {
			throw new IOException(e);
		}
	}

	private void _service(HttpServletRequest request, HttpServletResponse response) throws Exception {
		request.setCharacterEncoding("UTF-8");

		String path = request.getRequestURI();
		boolean admin = !path.startsWith("/web/");
		String portletId = request.getParameter("p_p_id");
		Services services = Services.instance;
		Layout layout = services.fetchLayout(1);
		String portletResource = null;
		List<String> columns = new ArrayList<>();

		if (path.startsWith("/config/")) {
			portletResource = path.substring(8);
			columns.add(portletResource);
		}
		else if (admin) {
			columns.add(portletId != null ? portletId : "contactadmin");
		}
		else {
			for (Layout candidate : services.layouts) {
				if (path.equals("/web/guest" + candidate.getFriendlyURL())) {
					layout = candidate;
				}
			}

			for (String column : layout.getTypeSettings().split("\n")) {
				if (column.startsWith("column-") && (column.indexOf('=') < column.length() - 1)) {
					Collections.addAll(columns, column.substring(column.indexOf('=') + 1).split(","));
				}
			}
		}

		User user = services.user(admin ? 10 : 2);
		ThemeDisplay themeDisplay = new ThemeDisplay();

		themeDisplay.setCompany(services.company);
		themeDisplay.setUser(user);
		themeDisplay.setLayout(layout);
		themeDisplay.setPlid(layout.getPlid());
		themeDisplay.setScopeGroupId(Services.GUEST_GROUP_ID);
		themeDisplay.setSiteGroupId(Services.GUEST_GROUP_ID);
		themeDisplay.setLocale(Request.LOCALE);
		themeDisplay.setLanguageId(Request.LOCALE.toString());
		// Locale and time zone are fixed for every request and user, where Liferay takes them from
		// the user or the request.
		themeDisplay.setTimeZone(TimeZone.getTimeZone("Europe/Madrid"));
		themeDisplay.setPortalURL(request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort());
		themeDisplay.setPathFriendlyURLPublic("/web");
		themeDisplay.setPermissionChecker(Stub.model(PermissionChecker.class, "groupAdmin", admin, "signedIn", admin,
			"userId", user.getUserId(), "user", user));

		String page = path;
		String lifecycle = request.getParameter("p_p_lifecycle");

		if ((portletId != null) && "1".equals(lifecycle)) {
			Config config = configs.get(portletId);
			ActionRequest actionRequest = (ActionRequest)Request.create("ACTION_PHASE", config, request,
				preferences.get(portletId), themeDisplay);
			ActionResponse actionResponse = (ActionResponse)Response.create("ACTION_PHASE", config, page, response);

			if (portletResource != null) {
				configurationActions.get(portletResource).processAction(config.proxy,
					actionRequest, actionResponse);
			}
			else {
				portlets.get(portletId).processAction(actionRequest, actionResponse);
			}

			String redirect = ((Response)Stub.impl(actionResponse)).redirect;

			if (redirect != null) {
				response.sendRedirect(redirect);

				return;
			}
		}
		else if ((portletId != null) && "2".equals(lifecycle)) {
			Config config = configs.get(portletId);

			((javax.portlet.ResourceServingPortlet)portlets.get(portletId)).serveResource(
				(ResourceRequest)Request.create("RESOURCE_PHASE", config, request, preferences.get(portletId),
					themeDisplay),
				(ResourceResponse)Response.create("RESOURCE_PHASE", config, page, response));

			return;
		}

		StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>");

		html.append(layout.getName(Request.LOCALE)).append("</title>");
		html.append("<link rel=\"stylesheet\" href=\"/css/main.css\"></head><body>");

		if (admin) {
			html.append("<nav class=\"site-administration\"><ul>");

			for (PanelApp panelApp : panelApps.getOrDefault("site-apps", new TreeMap<>()).values()) {
				if (panelApp.isShow(themeDisplay.getPermissionChecker(), services.getGroup(Services.GUEST_GROUP_ID))) {
					html.append("<li><a href=\"/group/guest/~/control_panel/manage?p_p_id=");
					html.append(panelApp.getPortletId()).append("\">");
					html.append(configs.get(panelApp.getPortletId()).properties.getOrDefault("javax.portlet.display-name",
						panelApp.getPortletId())).append("</a></li>");
				}
			}

			html.append("</ul></nav>");
		}

		for (String column : columns) {
			Config config = configs.get(column);
			RenderRequest renderRequest = (RenderRequest)Request.create("RENDER_PHASE", config, request,
				preferences.get(column), themeDisplay);
			RenderResponse renderResponse = (RenderResponse)Response.create("RENDER_PHASE", config, page, response);

			if (portletResource != null) {
				((Request)Stub.impl(renderRequest)).mode = new PortletMode("config");
			}

			portlets.get(column).render(renderRequest, renderResponse);
			SessionErrors.clear(renderRequest);
			SessionMessages.clear(renderRequest);
			html.append("<section class=\"portlet\" id=\"p_p_id_").append(column).append("_\">");
			html.append(((Response)Stub.impl(renderResponse)).buffer).append("</section>");
		}

		response.setContentType("text/html;charset=UTF-8");
		response.getWriter().write(html.append("</body></html>").toString());
	}

	/** Portal, PortletPreferencesFactory and MimeTypes, with portal-impl's HTML, JSON, date and localization. */
	public static class PortalImpl {

		public static void boot() throws Exception {
			PortalImpl portal = new PortalImpl();

			PropsUtil.setProps(Stub.of(Props.class, new Object() {

				// Every key gives an empty array, unlike Liferay, where PropsUtil reads the values
				// from the portal properties.
				public String[] getArray(String key) {
					return new String[0];
				}

			}));
			new PortalUtil().setPortal(Stub.of(Portal.class, portal));
			new PortletPreferencesFactoryUtil().setPortletPreferencesFactory(
				Stub.of(PortletPreferencesFactory.class, portal));
			new MimeTypesUtil().setMimeTypes(Stub.of(MimeTypes.class, portal));
			new PortletPermissionUtil().setPortletPermission(Stub.of(PortletPermission.class));
			new com.liferay.portal.kernel.util.FileUtil().setFile(Stub.of(com.liferay.portal.kernel.util.File.class, portal));
			new HtmlUtil().setHtml(new com.liferay.portal.util.HtmlImpl());
			new DateFormatFactoryUtil().setDateFormatFactory(new com.liferay.portal.util.DateFormatFactoryImpl());
			new SecureXMLFactoryProviderUtil().setSecureXMLFactoryProvider(
				Stub.of(SecureXMLFactoryProvider.class, new Object() {

					// Returns a factory with the JDK defaults, unlike Liferay's provider, which
					// turns off DTD support and external entities on the factories it hands out.
					public XMLInputFactory newXMLInputFactory() {
						return XMLInputFactory.newInstance();
					}

				}));
			new LocalizationUtil().setLocalization(new com.liferay.portal.util.LocalizationImpl());
		}

		public HttpServletRequest getHttpServletRequest(PortletRequest portletRequest) {
			return ((Request)Stub.impl(portletRequest)).http;
		}

		public Object getLiferayPortletRequest(PortletRequest portletRequest) {
			return portletRequest;
		}

		public Object getLiferayPortletResponse(PortletResponse portletResponse) {
			return portletResponse;
		}

		public String getPortletId(PortletRequest portletRequest) {
			return ((Request)Stub.impl(portletRequest)).config.name;
		}

		public HttpServletRequest getOriginalServletRequest(HttpServletRequest request) {
			while (request instanceof javax.servlet.http.HttpServletRequestWrapper) {
				request = (HttpServletRequest)((javax.servlet.http.HttpServletRequestWrapper)request).getRequest();
			}

			return request;
		}

		/**
		 * The URL comes back unchanged, whereas Liferay's escapeRedirect checks it against the
		 * portal's redirect settings and can return null.
		 */
		public String escapeRedirect(String url) {
			return url;
		}

		public String getCurrentURL(HttpServletRequest request) {
			return request.getRequestURI() + (request.getQueryString() == null ? "" : "?" + request.getQueryString());
		}

		/** The files of a multipart form, each under its portlet-namespaced field. */
		public UploadPortletRequest getUploadPortletRequest(PortletRequest portletRequest) {
			Request request = Stub.impl(portletRequest);
			HttpServletRequest original = request.getOriginalHttpServletRequest();
			String namespace = "_" + request.config.name + "_";

			return Stub.of(UploadPortletRequest.class, new Object() {

				public File getFile(String name) throws Exception {
					Part part = _part(name);

					if (part == null) {
						return null;
					}

					File file = File.createTempFile("upload", ".tmp");

					try (InputStream in = part.getInputStream()) {
						Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
					}

					return file;
				}

				public String getFileName(String name) throws Exception {
					Part part = _part(name);

					return part == null ? null : part.getSubmittedFileName();
				}

				private Part _part(String name) throws Exception {
					String contentType = original.getContentType();

					if ((contentType == null) || !contentType.startsWith("multipart/")) {
						return null;
					}

					Part part = original.getPart(namespace + name);

					return (part == null) || (part.getSubmittedFileName() == null) ||
						part.getSubmittedFileName().isEmpty() ? null : part;
				}

			}, request.http);
		}

		/**
		 * The request is ignored, so each portlet id has one preferences object shared by every
		 * page and user; Liferay picks the setup by the request's layout and scope.
		 */
		public PortletPreferences getPortletSetup(PortletRequest portletRequest, String portletId) {
			return Stub.of(PortletPreferences.class, preferences.get(portletId));
		}

		/**
		 * A name with no dot comes back whole and lowercased ("README" gives "readme"), where
		 * Liferay's FileUtil gives an empty string.
		 */
		public String getExtension(String fileName) {
			return fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
		}

		/**
		 * The type is probed from the file's path by the JDK's installed detectors, unlike
		 * Liferay's MimeTypes, which uses Apache Tika; an unknown result falls back to
		 * application/octet-stream.
		 */
		public String getContentType(File file) throws IOException {
			String contentType = Files.probeContentType(file.toPath());

			return contentType == null ? "application/octet-stream" : contentType;
		}

	}

	public static final Map<String, Config> configs = new HashMap<>();
	public static final Map<String, ConfigurationAction> configurationActions = new HashMap<>();
	public static final Map<String, TreeMap<Integer, PanelApp>> panelApps = new HashMap<>();
	public static final Map<String, javax.portlet.Portlet> portlets = new HashMap<>();
	public static final Map<String, Prefs> preferences = new HashMap<>();

}
