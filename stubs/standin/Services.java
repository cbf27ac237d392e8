/*
 * Stand-in portal (not Liferay): the portal services that the module calls, with only the members
 * it calls, over seeded data (company, the site guest and its pages, users, user groups, an
 * organization site). Counter, mail (each message an .eml file in the outbox folder), the document
 * library (files in a folder), captcha, language, template manager (Apache Velocity 1.7) and the
 * layout dynamic query. The database is HSQLDB; portal-impl's own utilities are used where they load.
 */
package standin;

import com.liferay.expando.kernel.model.ExpandoBridge;
import com.liferay.mail.kernel.model.FileAttachment;
import com.liferay.mail.kernel.model.MailMessage;
import com.liferay.portal.kernel.bean.BeanLocator;
import com.liferay.portal.kernel.bean.PortalBeanLocatorUtil;
import com.liferay.portal.kernel.captcha.Captcha;
import com.liferay.portal.kernel.captcha.CaptchaSettings;
import com.liferay.portal.kernel.captcha.CaptchaTextException;
import com.liferay.portal.kernel.dao.orm.Criterion;
import com.liferay.portal.kernel.dao.orm.DynamicQuery;
import com.liferay.portal.kernel.dao.orm.RestrictionsFactory;
import com.liferay.portal.kernel.dao.orm.RestrictionsFactoryUtil;
import com.liferay.portal.kernel.exception.NoSuchModelException;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONException;
import com.liferay.portal.kernel.json.JSONFactory;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.language.Language;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.model.Company;
import com.liferay.portal.kernel.model.EmailAddress;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.PortletApp;
import com.liferay.portal.kernel.model.Repository;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.model.UserGroup;
import com.liferay.portal.kernel.portletfilerepository.PortletFileRepository;
import com.liferay.portal.kernel.portletfilerepository.PortletFileRepositoryUtil;
import com.liferay.portal.kernel.repository.model.FileEntry;
import com.liferay.portal.kernel.repository.model.Folder;
import com.liferay.portal.kernel.template.Template;
import com.liferay.portal.kernel.template.TemplateManager;
import com.liferay.portal.kernel.template.TemplateResource;
import com.liferay.portal.kernel.util.InfrastructureUtil;
import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.registry.BasicRegistryImpl;
import com.liferay.registry.Registry;
import com.liferay.registry.RegistryUtil;
import com.liferay.registry.collections.ServiceTrackerMap;
import com.liferay.registry.collections.ServiceTrackerMapFactory;
import com.liferay.registry.collections.ServiceTrackerMapFactoryUtil;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.portlet.PortletRequest;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.hsqldb.jdbc.JDBCDataSource;

public class Services {

	public static final long COMPANY_ID = 1;

	public static final long GUEST_GROUP_ID = 20;

	public static final long ORGANIZATION_GROUP_ID = 30;

	public static void boot(File data) throws Exception {
		Services services = new Services(data);
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

		// ImageIO reads its plugins once; portal-impl names some whose classes are not here

		Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader().getParent());
		ImageIO.getWriterFormatNames();
		Thread.currentThread().setContextClassLoader(classLoader);

		instance = services;

		JDBCDataSource dataSource = new JDBCDataSource();

		dataSource.setUrl("jdbc:hsqldb:file:" + new File(data, "db/lportal").getAbsolutePath() + ";shutdown=true");
		dataSource.setUser("SA");
		new InfrastructureUtil().setDataSource(dataSource);

		Map<String, Object> beans = new HashMap<>();

		PortalBeanLocatorUtil.setBeanLocator(Stub.of(BeanLocator.class, new Object() {

			public Object locate(String name) throws ClassNotFoundException {
				Class<?> type = Class.forName(name);

				return beans.computeIfAbsent(name, key -> Stub.of(type, services));
			}

		}));

		Registry registry = new BasicRegistryImpl();

		RegistryUtil.setRegistry(registry);

		ServiceTrackerMapFactoryUtil.setServiceTrackerMapFactory(Stub.of(ServiceTrackerMapFactory.class, new Object() {

			public Object singleValueMap(Class<?> clazz, String property, Object mapper) {
				return singleValueMap(clazz, property);
			}

			/** The registered services of the class, keyed by the given property. */
			public Object singleValueMap(Class<?> clazz, String property) {
				return Stub.of(ServiceTrackerMap.class, new Object() {

					public Object getService(Object key) throws Exception {
						return clazz.isInstance(services.tracked.get(key)) ? services.tracked.get(key) : null;
					}

				});
			}

		}));

		Map<String, Object> engine = Collections.singletonMap("captcha.engine.impl", "standin");

		services.tracked.put("standin", Stub.of(Captcha.class, services.captcha));

		registry.registerService(CaptchaSettings.class, Stub.model(CaptchaSettings.class, "captchaEngine", "standin"));
		registry.registerService(Captcha.class, (Captcha)services.tracked.get("standin"), engine);
		registry.registerService(TemplateManager.class, Stub.of(TemplateManager.class, services.templates),
			Collections.singletonMap("language.type", "vm"));

		new JSONFactoryUtil().setJSONFactory(Stub.of(JSONFactory.class, new StandInJSON(null)));
		new LanguageUtil().setLanguage(Stub.of(Language.class, services.language));
		new PortletFileRepositoryUtil().setPortletFileRepository(Stub.of(PortletFileRepository.class, services));
		new RestrictionsFactoryUtil().setRestrictionsFactory(Stub.of(RestrictionsFactory.class, services));
		StandInPortal.PortalImpl.boot();
	}

	public Services(File data) throws Exception {
		this.data = data;

		new File(data, "outbox").mkdirs();
		new File(data, "dl").mkdirs();

		company = Stub.model(Company.class, "companyId", COMPANY_ID, "webId", "liferay.com");

		Map<String, Object> emailField = new HashMap<>();

		emailField.put("email", "atencion@asac.local");

		UserGroup attention = _userGroup(101, "ug-atencion", "Atencion", "", emailField);
		UserGroup support = _userGroup(102, "ug-soporte", "Soporte", "soporte@asac.local", new HashMap<>());

		users.add(Stub.model(User.class, "userId", 2L, "screenName", "guest", "fullName", "Invitado",
			"emailAddress", "default@liferay.com", "defaultUser", true, "userGroups", Collections.emptyList()));
		users.add(Stub.model(User.class, "userId", 10L, "screenName", "admin", "fullName", "Administrador Sitio",
			"emailAddress", "admin@asac.local", "userGroups", Arrays.asList(attention), "memberOf", 101L));
		users.add(Stub.model(User.class, "userId", 11L, "screenName", "ana", "fullName", "Ana Atencion",
			"emailAddress", "ana@asac.local", "userGroups", Arrays.asList(attention), "memberOf", 101L));
		users.add(Stub.model(User.class, "userId", 12L, "screenName", "sergio", "fullName", "Sergio Soporte",
			"emailAddress", "sergio@asac.local", "userGroups", Arrays.asList(support), "memberOf", 102L));

		groups.add(Stub.model(Group.class, "groupId", GUEST_GROUP_ID, "companyId", COMPANY_ID, "friendlyURL",
			"/guest", "name", "Guest", "site", true));
		groups.add(Stub.model(Group.class, "groupId", ORGANIZATION_GROUP_ID, "companyId", COMPANY_ID, "friendlyURL",
			"/asac", "name", "ASAC", "site", true, "organization", true, "organizationId", 300L));

		emailAddresses.add(Stub.model(EmailAddress.class, "classPK", 300L, "address", "secundaria@asac.local",
			"primary", false));
		emailAddresses.add(Stub.model(EmailAddress.class, "classPK", 300L, "address", "info@asac.local",
			"primary", true));

		addPortletFileEntry(GUEST_GROUP_ID, 10, null, 0, null, 0,
			new java.io.ByteArrayInputStream("Condiciones del servicio".getBytes()), "condiciones.txt", "text/plain", false);

		layouts.add(_layout(1, 1, 0, "c0a1b2c3-0001-4000-8000-000000000001", "Contacto",
			"column-1=contactweb\nform=contact\n"));
		layouts.add(_layout(2, 2, 0, "c0a1b2c3-0002-4000-8000-000000000002", "Servicios", "column-1=\n"));
		layouts.add(_layout(3, 3, 2, "c0a1b2c3-0003-4000-8000-000000000003", "Reclamaciones",
			"column-1=contactweb\nform=claim\n"));
	}

	public User user(long userId) {
		for (User user : users) {
			if (user.getUserId() == userId) {
				return user;
			}
		}

		return null;
	}

	// PortletLocalService

	public PortletApp getPortletApp(String servletContextName) {
		// The name is ignored: the result is the PortletApp made for the most recently created
		// portlet config.
		return portletApp;
	}

	// CounterLocalService

	public long increment() {
		return counter.incrementAndGet();
	}

	/**
	 * The name is ignored and every name draws from one shared counter, unlike
	 * CounterLocalService, which keeps a counter per name.
	 */
	public long increment(String name) {
		return counter.incrementAndGet();
	}

	// ClassNameLocalService

	public long getClassNameId(String className) {
		return classNameIds.computeIfAbsent(className, key -> 1000L + classNameIds.size());
	}

	// GroupLocalService

	public Group getGroup(long groupId) throws NoSuchModelException {
		for (Group group : groups) {
			if (group.getGroupId() == groupId) {
				return group;
			}
		}

		throw new NoSuchModelException("No Group exists with the primary key " + groupId);
	}

	// LayoutLocalService

	public Layout fetchLayout(long plid) {
		for (Layout layout : layouts) {
			if (layout.getPlid() == plid) {
				return layout;
			}
		}

		return null;
	}

	public List<Layout> getLayoutsByUuidAndCompanyId(String uuid, long companyId) {
		List<Layout> matches = new ArrayList<>();

		for (Layout layout : layouts) {
			if (layout.getUuid().equals(uuid) && (layout.getCompanyId() == companyId)) {
				matches.add(layout);
			}
		}

		return matches;
	}

	public DynamicQuery dynamicQuery() {
		return Stub.of(DynamicQuery.class, new Query());
	}

	public static class Query {

		public Query add(Criterion criterion) {
			criteria.add(criterion);

			return this;
		}

		public final List<Criterion> criteria = new ArrayList<>();

	}

	/** Runs the criteria (eq, like) of a dynamic query over the layouts. */
	public <T> List<T> dynamicQuery(DynamicQuery dynamicQuery) {
		// Only the eq and like criteria made by this class are understood, and they always run
		// over the seeded layouts, whatever model the query was made for.
		List<Criterion> criteria = ((Query)Stub.impl(dynamicQuery)).criteria;
		List<T> matches = new ArrayList<>();

		for (Layout layout : layouts) {
			boolean match = true;

			for (Criterion criterion : criteria) {
				Map<String, Object> restriction = Stub.map(criterion);
				Object value = Stub.map(layout).get(restriction.get("property"));
				Object expected = restriction.get("value");

				if (restriction.get("like") != null) {
					String regex = ("\\Q" + expected + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");

					match &= java.util.regex.Pattern.compile(regex, java.util.regex.Pattern.DOTALL).matcher(
						String.valueOf(value)).matches();
				}
				else {
					match &= String.valueOf(expected).equals(String.valueOf(value));
				}
			}

			if (match) {
				@SuppressWarnings("unchecked")
				T result = (T)layout;

				matches.add(result);
			}
		}

		return matches;
	}

	// RestrictionsFactory

	public Criterion eq(String property, Object value) {
		return Stub.model(Criterion.class, "property", property, "value", value);
	}

	public Criterion like(String property, Object value) {
		return Stub.model(Criterion.class, "property", property, "value", value, "like", true);
	}

	// UserGroupLocalService, UserLocalService, EmailAddressLocalService

	public UserGroup fetchUserGroup(long userGroupId) {
		for (UserGroup userGroup : userGroups) {
			if (userGroup.getUserGroupId() == userGroupId) {
				return userGroup;
			}
		}

		return null;
	}

	public UserGroup fetchUserGroupByUuidAndCompanyId(String uuid, long companyId) {
		for (UserGroup userGroup : userGroups) {
			if (userGroup.getUuid().equals(uuid) && (userGroup.getCompanyId() == companyId)) {
				return userGroup;
			}
		}

		return null;
	}

	public List<UserGroup> getUserGroups(long companyId) {
		// companyId is ignored; every seeded user group is returned.
		return userGroups;
	}

	public List<User> getUserGroupUsers(long userGroupId) {
		List<User> members = new ArrayList<>();

		for (User user : users) {
			if (Long.valueOf(userGroupId).equals(Stub.map(user).get("memberOf"))) {
				members.add(user);
			}
		}

		return members;
	}

	public List<EmailAddress> getEmailAddresses(long companyId, String className, long classPK) {
		// companyId and className are ignored; only classPK is matched.
		List<EmailAddress> matches = new ArrayList<>();

		for (EmailAddress emailAddress : emailAddresses) {
			if (emailAddress.getClassPK() == classPK) {
				matches.add(emailAddress);
			}
		}

		return matches;
	}

	// MailService

	public void sendEmail(MailMessage mailMessage) throws Exception {
		// Nothing is sent. The message is written as an .eml file in the outbox folder, and it
		// carries only the To recipients, without CC or BCC.
		MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));

		message.setFrom(mailMessage.getFrom());
		message.setRecipients(Message.RecipientType.TO, mailMessage.getTo());
		message.setSubject(mailMessage.getSubject(), "UTF-8");

		MimeMultipart multipart = new MimeMultipart();
		MimeBodyPart body = new MimeBodyPart();

		body.setContent(mailMessage.getBody(), (mailMessage.getHTMLFormat() ? "text/html" : "text/plain") +
			"; charset=UTF-8");
		multipart.addBodyPart(body);

		for (FileAttachment fileAttachment : mailMessage.getFileAttachments()) {
			MimeBodyPart part = new MimeBodyPart();

			part.attachFile(fileAttachment.getFile());
			part.setFileName(fileAttachment.getFileName());
			multipart.addBodyPart(part);
		}

		message.setContent(multipart);
		message.saveChanges();

		try (OutputStream out = new FileOutputStream(
				new File(data, "outbox/" + System.currentTimeMillis() + "-" + increment() + ".eml"))) {

			message.writeTo(out);
		}
	}

	// PortletFileRepository and DLFileEntryLocalService: files under data/dl/<fileEntryId>/

	public Repository addPortletRepository(long groupId, String portletId, Object serviceContext) {
		// No repository is stored; the id is derived as groupId * 1000, for example 20000 for the
		// guest site.
		return Stub.model(Repository.class, "repositoryId", groupId * 1000, "groupId", groupId);
	}

	public Folder addPortletFolder(long userId, long repositoryId, long parentFolderId, String name, Object context) {
		// No folder is stored and parentFolderId is ignored; the id is the repository id plus the
		// absolute value of the name's hash code modulo 1000.
		return Stub.model(Folder.class, "folderId", repositoryId + Math.abs(name.hashCode() % 1000), "name", name);
	}

	public FileEntry addPortletFileEntry(
			long groupId, long userId, String className, long classPK, String portletId, long folderId,
			File file, String title, String mimeType, boolean indexingEnabled)
		throws Exception {

		try (InputStream in = new FileInputStream(file)) {
			return addPortletFileEntry(groupId, userId, className, classPK, portletId, folderId, in, title,
				mimeType, indexingEnabled);
		}
	}

	public FileEntry addPortletFileEntry(
			long groupId, long userId, String className, long classPK, String portletId, long folderId,
			InputStream in, String title, String mimeType, boolean indexingEnabled)
		throws Exception {

		// userId, className, classPK, portletId and the indexing flag are ignored; the content
		// goes to dl/<fileEntryId>/<title>, with the id taken from the shared counter.
		long fileEntryId = increment();
		File file = new File(data, "dl/" + fileEntryId + "/" + title);

		file.getParentFile().mkdirs();
		Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);

		return fileEntry(groupId, folderId, fileEntryId, title, mimeType);
	}

	public FileEntry fileEntry(long groupId, long folderId, long fileEntryId, String title, String mimeType) {
		Object file = new Object() {

			public InputStream getContentStream() throws Exception {
				return new FileInputStream(getFile(fileEntryId, "1.0", false));
			}

		};

		FileEntry fileEntry = Stub.of(FileEntry.class, file);

		Map<String, Object> map = Stub.map(fileEntry);

		map.put("fileEntryId", fileEntryId);
		map.put("groupId", groupId);
		map.put("folderId", folderId);
		map.put("title", title);
		map.put("mimeType", mimeType);
		map.put("version", "1.0");
		fileEntries.add(fileEntry);

		return fileEntry;
	}

	public File getFile(long fileEntryId, String version, boolean incrementCounter) throws NoSuchModelException {
		// version and incrementCounter are ignored; the first file in the entry's folder is
		// returned.
		File[] files = new File(data, "dl/" + fileEntryId).listFiles();

		if ((files == null) || (files.length == 0)) {
			throw new NoSuchModelException("No DLFileEntry exists with the primary key " + fileEntryId);
		}

		return files[0];
	}

	public DLFileEntry fetchFileEntry(long groupId, long folderId, String title) {
		for (FileEntry fileEntry : fileEntries) {
			if ((fileEntry.getGroupId() == groupId) && (fileEntry.getFolderId() == folderId) &&
				fileEntry.getTitle().equals(title)) {

				DLFileEntry dlFileEntry = Stub.of(DLFileEntry.class, (Object)Stub.impl(fileEntry));

				Stub.map(dlFileEntry).putAll(Stub.map(fileEntry));

				return dlFileEntry;
			}
		}

		return null;
	}

	/** Captcha: draws a random text into the session and checks the answer (parameter captchaText). */
	public static class StandInCaptcha {

		public void serveImage(ResourceRequest request, ResourceResponse response) throws Exception {
			String text = Integer.toString(100000 + new Random().nextInt(900000), 36);

			request.getPortletSession().setAttribute(KEY, text);

			BufferedImage image = new BufferedImage(150, 50, BufferedImage.TYPE_INT_RGB);
			Graphics2D graphics = image.createGraphics();

			graphics.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
			graphics.drawString(text, 15, 35);
			graphics.dispose();

			response.setContentType("image/png");
			ImageIO.write(image, "png", response.getPortletOutputStream());
		}

		public void check(PortletRequest request) throws CaptchaTextException {
			Object text = request.getPortletSession().getAttribute(KEY);

			request.getPortletSession().removeAttribute(KEY);

			if ((text == null) || !text.equals(request.getParameter("captchaText"))) {
				throw new CaptchaTextException();
			}
		}

		public static final String KEY = "CAPTCHA_TEXT";

	}

	/** Language: the module's content/Language.properties; a key it lacks stands for itself. */
	public static class StandInLanguage {

		public String get(ResourceBundle bundle, String key) {
			return (bundle != null) && bundle.containsKey(key) ? bundle.getString(key) : key;
		}

		public String get(Locale locale, String key) {
			// The locale is ignored: every lookup reads the module's single bundle.
			return get(BUNDLE, key);
		}

		public String get(HttpServletRequest request, String key) {
			return get(BUNDLE, key);
		}

		public Set<Locale> getAvailableLocales() {
			// Only es_ES and en_US are available.
			return LOCALES;
		}

		public String getLanguageId(Locale locale) {
			return locale.toString();
		}

		public boolean isAvailableLocale(Locale locale) {
			return LOCALES.contains(locale);
		}

		public static final ResourceBundle BUNDLE = ResourceBundle.getBundle("content.Language", Locale.ROOT,
			Services.class.getClassLoader(), new ResourceBundle.Control() {

				@Override
				public ResourceBundle newBundle(String name, Locale locale, String format, ClassLoader loader,
						boolean reload)
					throws java.io.IOException {

					return new java.util.PropertyResourceBundle(new java.io.InputStreamReader(
						loader.getResourceAsStream("content/Language.properties"), "UTF-8"));
				}

			});

		public static final Set<Locale> LOCALES = new LinkedHashSet<>(
			Arrays.asList(new Locale("es", "ES"), Locale.US));

	}

	/** JSON over org.json: a missing key reads as "" or 0, as the portal's JSON objects do. */
	public static class StandInJSON {

		public StandInJSON(Object json) {
			this.json = json;
		}

		public JSONObject createJSONObject(String text) throws JSONException {
			try {
				return Stub.of(JSONObject.class, new StandInJSON(new org.json.JSONObject(text)));
			}
			catch (org.json.JSONException je) {
				throw new JSONException(je);
			}
		}

		public boolean has(String key) {
			return ((org.json.JSONObject)json).has(key);
		}

		public String getString(String key) {
			return ((org.json.JSONObject)json).optString(key);
		}

		public int getInt(String key) {
			return ((org.json.JSONObject)json).optInt(key);
		}

		public long getLong(String key) {
			return ((org.json.JSONObject)json).optLong(key);
		}

		public JSONArray getJSONArray(String key) {
			org.json.JSONArray array = ((org.json.JSONObject)json).optJSONArray(key);

			return array == null ? null : Stub.of(JSONArray.class, new StandInJSON(array));
		}

		public int length() {
			return ((org.json.JSONArray)json).length();
		}

		public JSONObject getJSONObject(int index) {
			return Stub.of(JSONObject.class, new StandInJSON(((org.json.JSONArray)json).getJSONObject(index)));
		}

		@Override
		public String toString() {
			return String.valueOf(json);
		}

		private final Object json;

	}

	/** The "vm" template manager: Apache Velocity 1.7 renders the template with what was put. */
	public static class VelocityTemplates {

		public String getName() {
			return "vm";
		}

		public Template getTemplate(TemplateResource templateResource, boolean restricted) {
			// restricted is ignored.
			Map<String, Object> context = new HashMap<>();

			return Stub.of(Template.class, new Object() {

				public void processTemplate(Writer writer) throws Exception {
					VelocityEngine engine = new VelocityEngine();

					engine.init();
					engine.evaluate(new VelocityContext(context), writer, templateResource.getTemplateId(),
						templateResource.getReader());
				}

			}, context);
		}

	}

	private Layout _layout(long plid, long layoutId, long parentLayoutId, String uuid, String name, String settings) {
		return Stub.model(Layout.class, "plid", plid, "layoutId", layoutId, "parentLayoutId", parentLayoutId,
			"parentPlid", parentLayoutId, "uuid", uuid, "groupId", GUEST_GROUP_ID, "companyId", COMPANY_ID, "name",
			name, "friendlyURL", "/" + name.toLowerCase(), "typeSettings", settings);
	}

	private UserGroup _userGroup(long id, String uuid, String name, String description, Map<String, Object> fields) {
		ExpandoBridge expandoBridge = Stub.model(ExpandoBridge.class);

		Stub.map(expandoBridge).putAll(fields);

		UserGroup userGroup = Stub.model(UserGroup.class, "userGroupId", id, "uuid", uuid, "companyId",
			COMPANY_ID, "name", name, "description", description, "expandoBridge", expandoBridge);

		userGroups.add(userGroup);

		return userGroup;
	}

	public static Services instance;
	public static PortletApp portletApp;

	public final StandInCaptcha captcha = new StandInCaptcha();
	public final Company company;
	public final File data;
	public final List<EmailAddress> emailAddresses = new ArrayList<>();
	public final List<FileEntry> fileEntries = new ArrayList<>();
	public final List<Group> groups = new ArrayList<>();
	public final StandInLanguage language = new StandInLanguage();
	public final List<Layout> layouts = new ArrayList<>();
	public final VelocityTemplates templates = new VelocityTemplates();
	public final List<UserGroup> userGroups = new ArrayList<>();
	public final List<User> users = new ArrayList<>();

	/** Services that the portal's tracker maps find by a property's value. */
	public final Map<Object, Object> tracked = new HashMap<>();

	private final Map<String, Long> classNameIds = new HashMap<>();
	private final AtomicLong counter = new AtomicLong(System.currentTimeMillis() / 1000 * 1000);

}
