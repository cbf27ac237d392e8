/*
 * Stand-in portal (not Liferay): the portlet container's objects that the module's portlets, its
 * configuration actions and its JSPs are handed: requests, responses, URLs, preferences, session,
 * config and context. Each is a Stub proxy over one of the plain classes below.
 */
package standin;

import com.liferay.portal.kernel.model.Portlet;
import com.liferay.portal.kernel.model.PortletApp;
import com.liferay.portal.kernel.portlet.LiferayActionRequest;
import com.liferay.portal.kernel.portlet.LiferayActionResponse;
import com.liferay.portal.kernel.portlet.LiferayPortletConfig;
import com.liferay.portal.kernel.portlet.LiferayPortletURL;
import com.liferay.portal.kernel.portlet.LiferayRenderRequest;
import com.liferay.portal.kernel.portlet.LiferayRenderResponse;
import com.liferay.portal.kernel.portlet.LiferayResourceRequest;
import com.liferay.portal.kernel.portlet.LiferayResourceResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.portlet.ActionURL;
import javax.portlet.MutableRenderParameters;
import javax.portlet.RenderURL;
import javax.portlet.PortletConfig;
import javax.portlet.PortletContext;
import javax.portlet.PortletMode;
import javax.portlet.PortletPreferences;
import javax.portlet.PortletRequest;
import javax.portlet.PortletRequestDispatcher;
import javax.portlet.PortletResponse;
import javax.portlet.PortletSession;
import javax.portlet.WindowState;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.http.HttpSession;

public class PortletObjects {

	/** The parameters of a request or URL, as RenderParameters and its mutable kinds. */
	public static class Params {

		public Params(Map<String, String[]> map) {
			this.map = map;
		}

		public Set<String> getNames() {
			return map.keySet();
		}

		public String getValue(String name) {
			String[] values = map.get(name);

			return (values == null) || (values.length == 0) ? null : values[0];
		}

		public String[] getValues(String name) {
			return map.get(name);
		}

		/**
		 * Always returns null, whereas MutableRenderParameters.setValue returns the previous
		 * value.
		 */
		public String setValue(String name, String value) {
			map.put(name, new String[] {value});

			return null;
		}

		public String[] setValues(String name, String... values) {
			return map.put(name, values);
		}

		public final Map<String, String[]> map;

	}

	/** Portlet preferences, kept per portlet for as long as the portal runs. */
	public static class Prefs {

		public String getValue(String name, String def) {
			String value = new Params(map).getValue(name);

			return value == null ? def : value;
		}

		public String[] getValues(String name, String[] def) {
			return map.containsKey(name) ? map.get(name) : def;
		}

		public void setValue(String name, String value) {
			setValues(name, value);
		}

		public void setValues(String name, String... values) {
			map.put(name, values);
		}

		/**
		 * Does nothing: values already sit in the in-memory map, whereas PortletPreferences.store
		 * writes them to the persistent store.
		 */
		public void store() {
		}

		public Map<String, String[]> getMap() {
			return map;
		}

		public final Map<String, String[]> map = new LinkedHashMap<>();

	}

	public static class Session {

		public Session(HttpSession session) {
			this.session = session;
		}

		public Object getAttribute(String name) {
			return session.getAttribute(name);
		}

		public void setAttribute(String name, Object value) {
			session.setAttribute(name, value);
		}

		public void removeAttribute(String name) {
			session.removeAttribute(name);
		}

		public Map<String, Object> getAttributeMap() {
			Map<String, Object> map = new LinkedHashMap<>();

			for (String name : Collections.list(session.getAttributeNames())) {
				map.put(name, session.getAttribute(name));
			}

			return map;
		}

		private final HttpSession session;

	}

	/** One registered portlet: its config (LiferayPortletConfig) and its context. */
	public static class Config {

		public Config(String name, Map<String, String> properties, ServletContext servletContext) {
			this.name = name;
			this.properties = properties;
			this.servletContext = servletContext;
			Services.portletApp = Stub.model(PortletApp.class, "servletContext", servletContext, "WARFile", true,
				"specMajorVersion", 3);
			portlet = Stub.model(Portlet.class, "portletId", name, "portletName", name, "portletApp",
				Services.portletApp);
			proxy = Stub.of(LiferayPortletConfig.class, this);
			context = Stub.of(PortletContext.class, this);
		}

		public String getPortletName() {
			return name;
		}

		public String getPortletId() {
			return name;
		}

		public PortletContext getPortletContext() {
			return context;
		}

		public String getInitParameter(String key) {
			return properties.get("javax.portlet.init-param." + key);
		}

		/**
		 * Always empty.
		 */
		public Map<String, String[]> getContainerRuntimeOptions() {
			return Collections.emptyMap();
		}

		public String getPortletContextName() {
			return name;
		}

		public Set<String> getResourcePaths(String path) {
			return servletContext.getResourcePaths(path);
		}

		public PortletRequestDispatcher getRequestDispatcher(String path) {
			return Stub.of(PortletRequestDispatcher.class, new Object() {

				public void include(PortletRequest request, PortletResponse response) throws Exception {
					Request portletRequest = Stub.impl(request);
					Response portletResponse = Stub.impl(response);

					portletRequest.http.setAttribute("javax.portlet.request", request);
					portletRequest.http.setAttribute("javax.portlet.response", response);
					portletRequest.http.setAttribute("javax.portlet.config", proxy);
					try {
						servletContext.getRequestDispatcher(path).include(
							portletRequest.http, new HttpServletResponseWrapper(portletResponse.http) {

								@Override
								public PrintWriter getWriter() {
									return portletResponse.getWriter();
								}

							});
					}
					catch (javax.servlet.ServletException se) {
						throw new javax.portlet.PortletException(se.getRootCause() == null ? se : se.getRootCause());
					}
					portletResponse.getWriter().flush();
				}

			});
		}

		public final String name;
		public final Portlet portlet;
		public final Map<String, String> properties;
		public final PortletContext context;
		public final PortletConfig proxy;
		public final ServletContext servletContext;

	}

	/** A request of one lifecycle; its parameters are the HTTP ones under the portlet's namespace. */
	public static class Request {

		public static PortletRequest create(
			String lifecycle, Config config, HttpServletRequest http, Prefs prefs, Object themeDisplay) {

			Request request = new Request(lifecycle, config, http, prefs);

			Class<?> type = lifecycle.equals("ACTION_PHASE") ? LiferayActionRequest.class :
				lifecycle.equals("RESOURCE_PHASE") ? LiferayResourceRequest.class : LiferayRenderRequest.class;

			http.setAttribute("LIFERAY_SHARED_THEME_DISPLAY", themeDisplay);
			http.setAttribute("PORTLET_ID", config.name);
			http.setAttribute("javax.portlet.lifecycle_phase", lifecycle);
			http.setAttribute("javax.portlet.config", config.proxy);

			PortletRequest proxy = (PortletRequest)Stub.of(new Class<?>[] {type}, request, request.http);

			http.setAttribute("javax.portlet.request", proxy);

			return proxy;
		}

		public Request(String lifecycle, Config config, HttpServletRequest original, Prefs prefs) {
			this.lifecycle = lifecycle;
			this.config = config;
			this.prefs = prefs;

			String namespace = "_" + config.name + "_";

			if (config.name.equals(original.getParameter("p_p_id"))) {
				for (Map.Entry<String, String[]> entry : original.getParameterMap().entrySet()) {
					if (entry.getKey().startsWith(namespace)) {
						params.put(entry.getKey().substring(namespace.length()), entry.getValue());
					}
				}
			}

			http = new HttpServletRequestWrapper(original) {

				@Override
				public String getParameter(String name) {
					return new Params(params).getValue(name);
				}

				@Override
				public Map<String, String[]> getParameterMap() {
					return params;
				}

				@Override
				public String[] getParameterValues(String name) {
					return params.get(name);
				}

			};
		}

		public MutableRenderParameters getRenderParameters() {
			return Stub.of(MutableRenderParameters.class, new Params(params));
		}

		public PortletPreferences getPreferences() {
			return Stub.of(PortletPreferences.class, prefs);
		}

		public PortletSession getPortletSession() {
			return Stub.of(PortletSession.class, new Session(http.getSession()));
		}

		/**
		 * The create flag is ignored and a session is always made, whereas the portlet API returns
		 * null for false when no session exists.
		 */
		public PortletSession getPortletSession(boolean create) {
			return getPortletSession();
		}

		/**
		 * Always es_ES, whatever locale the HTTP request asks for.
		 */
		public Locale getLocale() {
			return LOCALE;
		}

		public PortletMode getPortletMode() {
			return mode;
		}

		/**
		 * Always NORMAL; the mode likewise stays VIEW unless the mode field is set.
		 */
		public WindowState getWindowState() {
			return WindowState.NORMAL;
		}

		public String getResourceID() {
			return getOriginalHttpServletRequest().getParameter("p_p_resource_id");
		}

		public String getPortletName() {
			return config.name;
		}

		public Portlet getPortlet() {
			return (Portlet)config.portlet;
		}

		public HttpServletRequest getOriginalHttpServletRequest() {
			return (HttpServletRequest)http.getRequest();
		}

		public static final Locale LOCALE = new Locale("es", "ES");

		public final Config config;
		public final HttpServletRequestWrapper http;
		public final String lifecycle;
		public PortletMode mode = PortletMode.VIEW;
		public final Map<String, String[]> params = new LinkedHashMap<>();
		public final Prefs prefs;

	}

	/** A response: a render writes into its buffer, a resource straight to the HTTP response. */
	public static class Response {

		public static PortletResponse create(String lifecycle, Config config, String page, HttpServletResponse http) {
			Class<?> type = lifecycle.equals("ACTION_PHASE") ? LiferayActionResponse.class :
				lifecycle.equals("RESOURCE_PHASE") ? LiferayResourceResponse.class : LiferayRenderResponse.class;

			return (PortletResponse)Stub.of(type, new Response(lifecycle, config, page, http));
		}

		public Response(String lifecycle, Config config, String page, HttpServletResponse http) {
			this.lifecycle = lifecycle;
			this.config = config;
			this.page = page;
			this.http = http;
		}

		public String getNamespace() {
			return "_" + config.name + "_";
		}

		public PrintWriter getWriter() {
			try {
				return lifecycle.equals("RESOURCE_PHASE") ? http.getWriter() : writer;
			}
			catch (IOException ioe) {
				throw new RuntimeException(ioe);
			}
		}

		public OutputStream getPortletOutputStream() throws IOException {
			return http.getOutputStream();
		}

		/**
		 * Ignored outside the resource phase, whereas a render response also takes a content type.
		 */
		public void setContentType(String contentType) {
			if (lifecycle.equals("RESOURCE_PHASE")) {
				http.setContentType(contentType);
			}
		}

		public void setProperty(String name, String value) {
			if (lifecycle.equals("RESOURCE_PHASE")) {
				http.setHeader(name, value);
			}
		}

		/**
		 * Only records the location in redirect.
		 */
		public void sendRedirect(String location) {
			redirect = location;
		}

		public LiferayPortletURL createActionURL() {
			return createLiferayPortletURL("ACTION_PHASE");
		}

		public LiferayPortletURL createRenderURL() {
			return createLiferayPortletURL("RENDER_PHASE");
		}

		public LiferayPortletURL createResourceURL() {
			return createLiferayPortletURL("RESOURCE_PHASE");
		}

		/**
		 * The copy option is ignored and the URL starts with no parameters, whereas
		 * MimeResponse.createRenderURL(Copy) can copy the current render parameters.
		 */
		public LiferayPortletURL createRenderURL(Object copy) {
			return createRenderURL();
		}

		public LiferayPortletURL createLiferayPortletURL(String lifecycle) {
			return (LiferayPortletURL)Stub.of(new Class<?>[] {LiferayPortletURL.class, RenderURL.class, ActionURL.class},
				new URL(page, config.name, lifecycle));
		}

		public final Config config;
		public final HttpServletResponse http;
		public final String lifecycle;
		public final String page;
		public String redirect;
		public final StringWriter buffer = new StringWriter();
		public final PrintWriter writer = new PrintWriter(buffer);

	}

	/** A portlet URL on the page that renders the portlet: p_p_id, p_p_lifecycle, namespaced parameters. */
	public static class URL extends Params {

		public URL(String page, String portletId, String lifecycle) {
			super(new LinkedHashMap<>());
			this.page = page;
			this.portletId = portletId;
			this.lifecycle = lifecycle;
		}

		public void setParameter(String name, String value) {
			setValue(name, value);
		}

		public void setParameter(String name, String[] values) {
			setValues(name, values);
		}

		public void setParameters(Map<String, String[]> parameters) {
			map.clear();
			map.putAll(parameters);
		}

		public Map<String, String[]> getParameterMap() {
			return map;
		}

		public MutableRenderParameters getRenderParameters() {
			return Stub.of(MutableRenderParameters.class, this);
		}

		public String getLifecycle() {
			return lifecycle;
		}

		public String getPortletId() {
			return portletId;
		}

		public void setPortletId(String portletId) {
			this.portletId = portletId;
		}

		/**
		 * Always VIEW.
		 */
		public PortletMode getPortletMode() {
			return PortletMode.VIEW;
		}

		public WindowState getWindowState() {
			return WindowState.NORMAL;
		}

		public void setResourceID(String resourceId) {
			this.resourceId = resourceId;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder(page);

			sb.append(page.contains("?") ? "&" : "?");
			sb.append("p_p_id=").append(portletId).append("&p_p_lifecycle=");
			sb.append(lifecycle.equals("ACTION_PHASE") ? "1" : lifecycle.equals("RESOURCE_PHASE") ? "2" : "0");

			if (resourceId != null) {
				sb.append("&p_p_resource_id=").append(_encode(resourceId));
			}

			for (Map.Entry<String, String[]> entry : map.entrySet()) {
				for (String value : entry.getValue()) {
					sb.append("&_").append(portletId).append("_").append(_encode(entry.getKey()));
					sb.append("=").append(_encode(value));
				}
			}

			return sb.toString();
		}

		private static String _encode(String value) {
			try {
				return URLEncoder.encode(value, "UTF-8");
			}
			catch (IOException ioe) {
				throw new RuntimeException(ioe);
			}
		}

		private String lifecycle;
		private final String page;
		private String portletId;
		private String resourceId;

	}

}
