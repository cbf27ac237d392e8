/*
 * Persists Consult beans in the Contact_Consult table through plain JDBC, opening one portal
 * DataAccess connection per call. Every database operation first goes through _getColumns. On its
 * first call, that method creates the table from the bundled script if needed and caches the
 * column list parsed from the same script. Inserts and updates bind each column's value read
 * reflectively from the matching Consult field, and queries fill new beans the same way, choosing
 * the JDBC getter by field type. Database and reflection failures surface as unchecked
 * SystemException; only getConsult and deleteConsult throw a checked exception, for a missing key.
 */
package as.asac.portlet.contact.service.service;

import as.asac.portlet.contact.service.model.Consult;

import com.liferay.portal.kernel.dao.jdbc.DataAccess;
import com.liferay.portal.kernel.exception.NoSuchModelException;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.util.StringUtil;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stores consults in the portal's database, in the table that META-INF/sql/tables.sql creates when
 * it is missing. Each column holds the Consult field of the same name, less a trailing underscore.
 */
public class ConsultLocalServiceUtil {

	/**
	 * Only sets the key on a new bean; nothing is stored until the bean is passed to addConsult.
	 */
	public static Consult createConsult(long consultId) {
		Consult consult = new Consult();

		consult.setConsultId(consultId);

		return consult;
	}

	public static Consult createConsultImpl() {
		return new Consult();
	}

	/**
	 * Example: with the columns consultId, groupId and type_, the statement is insert into
	 * Contact_Consult (consultId,groupId,type_) values (?,?,?), and _getValues returns the values
	 * in that same column order.
	 */
	public static Consult addConsult(Consult consult) {
		String[] columns = _getColumns();

		_update("insert into Contact_Consult (" + StringUtil.merge(columns) + ") values (" +
			StringUtil.merge(Collections.nCopies(columns.length, "?").toArray()) + ")",
			_getValues(consult, false));

		return consult;
	}

	/**
	 * The merged list gives set a = ?, b = ?, c, and the appended text closes it as c = ? where
	 * consultId = ?. _getValues with update set adds the key last, so it fills that final
	 * placeholder. Every column, the key included, is rewritten from the bean, and an absent key
	 * changes no row.
	 */
	public static Consult updateConsult(Consult consult) {
		_update("update Contact_Consult set " + StringUtil.merge(_getColumns(), " = ?, ") +
			" = ? where consultId = ?", _getValues(consult, true));

		return consult;
	}

	/**
	 * NoSuchModelException is a PortalException, which is what callers and tests catch for a
	 * missing key.
	 */
	public static Consult getConsult(long consultId) throws PortalException {
		List<Consult> consults = _query("select * from Contact_Consult where consultId = ?", consultId);

		if (consults.isEmpty()) {
			throw new NoSuchModelException("No Consult exists with the primary key " + consultId);
		}

		return consults.get(0);
	}

	/**
	 * Loading first makes a missing key throw instead of silently deleting nothing, and it gives
	 * the caller the removed consult.
	 */
	public static Consult deleteConsult(long consultId) throws PortalException {
		Consult consult = getConsult(consultId);

		_update("delete from Contact_Consult where consultId = ?", consultId);

		return consult;
	}

	/**
	 * Writes only read_ and does not check that the row exists, so an unknown key changes nothing
	 * and raises nothing.
	 */
	public static void readConsult(long consultId) {
		_update("update Contact_Consult set read_ = ? where consultId = ?", true, consultId);
	}

	/**
	 * Lowest key first; an unknown group gives an empty list.
	 */
	public static List<Consult> getConsultsByGroupId(long groupId) {
		return _query("select * from Contact_Consult where groupId = ? order by consultId", groupId);
	}

	public static void deleteAllByGroupId(long groupId) {
		_update("delete from Contact_Consult where groupId = ?", groupId);
	}

	/**
	 * Synchronized so that concurrent first calls cannot both create the table or race on the
	 * cache. Once set, _columns is returned without touching the database, so a table dropped
	 * later is not recreated.
	 */
	private static synchronized String[] _getColumns() {
		if (_columns != null) {
			return _columns;
		}

		try (Connection connection = DataAccess.getConnection()) {
			String sql = StringUtil.read(ConsultLocalServiceUtil.class.getClassLoader(), "META-INF/sql/tables.sql");

			// Both spellings are probed because databases store unquoted table names in different
			// cases; HSQLDB, for example, stores them in upper case.
			if (!connection.getMetaData().getTables(null, null, "CONTACT_CONSULT", null).next() &&
				!connection.getMetaData().getTables(null, null, "Contact_Consult", null).next()) {

				// Semicolons are stripped because the whole script runs as one JDBC statement.
				connection.createStatement().executeUpdate(sql.replace(";", ""));
			}

			List<String> columns = new ArrayList<>();
			// Each column name is the first word of a script line that starts with a newline and a
			// tab and is followed by a space. Column order is therefore the script's order, and
			// any other line shaped this way would also be taken as a column.
			Matcher matcher = Pattern.compile("\n\t(\\w+) ").matcher(sql);

			while (matcher.find()) {
				columns.add(matcher.group(1));
			}

			_columns = columns.toArray(new String[0]);

			return _columns;
		}
		catch (Exception e) {
			throw new SystemException(e);
		}
	}

	/**
	 * Removes every underscore, so type_ maps to the type field; a column with no matching field
	 * throws NoSuchFieldException.
	 */
	private static Field _getField(String column) throws NoSuchFieldException {
		Field field = Consult.class.getDeclaredField(StringUtil.replace(column, "_", ""));

		field.setAccessible(true);

		return field;
	}

	private static Object[] _getValues(Consult consult, boolean update) {
		String[] columns = _getColumns();
		List<Object> values = new ArrayList<>();

		try {
			for (String column : columns) {
				Object value = _getField(column).get(consult);

				// Dates become Timestamps so that setObject binds a SQL timestamp; other values,
				// null included, pass through unchanged.
				values.add(value instanceof Date ? new Timestamp(((Date)value).getTime()) : value);
			}
		}
		catch (ReflectiveOperationException e) {
			throw new SystemException(e);
		}

		if (update) {
			values.add(consult.getConsultId());
		}

		return values.toArray();
	}

	private static List<Consult> _query(String sql, Object... params) {
		String[] columns = _getColumns();
		List<Consult> consults = new ArrayList<>();

		try (Connection connection = DataAccess.getConnection();
			PreparedStatement ps = _prepare(connection, sql, params);
			ResultSet rs = ps.executeQuery()) {

			while (rs.next()) {
				Consult consult = new Consult();

				for (String column : columns) {
					Field field = _getField(column);
					Class<?> type = field.getType();

					// SQL NULL in a numeric or boolean column loads as 0 or false, as the JDBC
					// getters return.
					if (type == long.class) {
						field.set(consult, rs.getLong(column));
					}
					else if (type == int.class) {
						field.set(consult, rs.getInt(column));
					}
					else if (type == boolean.class) {
						field.set(consult, rs.getBoolean(column));
					}
					else if (type == Date.class) {
						Timestamp timestamp = rs.getTimestamp(column);

						field.set(consult, timestamp == null ? null : new Date(timestamp.getTime()));
					}
					else {
						field.set(consult, rs.getString(column));
					}
				}

				consults.add(consult);
			}
		}
		catch (SQLException | ReflectiveOperationException e) {
			throw new SystemException(e);
		}

		return consults;
	}

	private static void _update(String sql, Object... params) {
		// Makes sure the table exists before the statement runs, for example when readConsult or a
		// delete is the first call made.
		_getColumns();

		try (Connection connection = DataAccess.getConnection();
			PreparedStatement ps = _prepare(connection, sql, params)) {

			ps.executeUpdate();
		}
		catch (SQLException e) {
			throw new SystemException(e);
		}
	}

	private static PreparedStatement _prepare(Connection connection, String sql, Object... params)
		throws SQLException {

		PreparedStatement ps = connection.prepareStatement(sql);

		// JDBC parameter indexes start at 1.
		for (int i = 0; i < params.length; i++) {
			ps.setObject(i + 1, params[i]);
		}

		return ps;
	}

	private static String[] _columns;

}
