/*
 * Serves access-enforcement detections kept in a detections table: paged listing as summaries or
 * full records, single lookups, state changes with their image archive, and checks of a plate
 * against timetabled contracts. Each query method takes a pooled connection, builds its statement
 * and hands the connection back in a finally block, so every path releases it. Listing and lookups
 * add a violation count per plate through a separate query, and summaries add device names from
 * the shared model. Images are kept outside the database in password-protected ZIP files beside a
 * SHA-512 file, and are loaded into a detection only on request. The thread itself wakes hourly to
 * call update.
 */
package art.servers.gost.access.controller;

import art.library.interop.serialization.Serialization;
import art.library.interop.serialization.SerializationException;
import art.library.model.devices.Device;
import art.library.model.devices.gost.access.AccessEnforcement;
import art.library.model.devices.gost.access.AccessEnforcementInformation;
import art.library.model.devices.gost.access.types.AccessEnforcement_Detection;
import art.library.model.devices.gost.access.types.AccessEnforcement_Detection_Image;
import art.library.model.devices.gost.access.types.AccessEnforcement_Detection_State;
import art.library.model.devices.gost.access.types.AccessEnforcement_Detection_State_Discarded;
import art.library.model.devices.gost.access.types.AccessEnforcement_Detection_Summary;
import art.library.model.devices.gost.types.permissions.Access_Contract;
import art.library.model.devices.gost.types.permissions.List_Detections;
import art.library.utils.licence.Licence;
import art.servers.ServerException;
import art.servers.gost.access.Shared;
import art.servers.gost.access.configuration.Configuration;
import art.servers.gost.access.configuration.ConfigurationDetail;
import art.servers.gost.access.types.DatabasePoolConnection;
import art.servers.gost.access.utils.SQL;
import art.servers.gost.access.utils.ZIP;
import art.servers.types.HttpAuthentication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.io.inputstream.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;

import org.postgresql.util.PGobject;

public class Controller_Detections extends Controller {
	// The words a request's filter or order may hold: the detections columns and SQL keywords
	protected static final List<String> SQL_NAMES = Arrays.asList("number", "datetime", "device", "type", "plate", "state", "record", "value",
			"and", "or", "not", "in", "like", "ilike", "is", "null", "between", "true", "false", "asc", "desc", "nulls", "first", "last");
	protected String name = null;
	protected ConfigurationDetail configuration = null;

	/**
	 * The display name is both the thread name and the source tag in every trace call, and the
	 * configuration detail is read once from the shared configuration, which must already be a
	 * Configuration instance.
	 */
	public Controller_Detections(DatabasePoolConnection database) {
		super();
		this.database = database;
		this.name = Shared.getMessage("Controller detections");
		this.setName(this.name);
		this.configuration = ((Configuration) Shared.configuration).detail;
	}

	/**
	 * Loops until interrupted, calling update only while the server is enabled; any exception from
	 * update is swallowed so one failed pass never stops the thread.
	 */
	public void run() {
		Shared.traceInformation(this.name, Shared.getMessage("Starting"));
		while (!this.isInterrupted()) {
			long lastTimestampUpdate = System.currentTimeMillis();
			try {
				if (Shared.isServerEnabled())
					this.update();
			} catch (Exception e) {
			}
			// One hour in milliseconds; the wait is the hour minus the time update took, so a pass
			// of 10 minutes leads to a 50 minute sleep and a pass longer than an hour skips
			// sleeping.
			long polling = 3600000;
			long timetowait = polling - (System.currentTimeMillis() - lastTimestampUpdate);
			timetowait = Math.min(timetowait, polling);
			if (timetowait > 0)
				try {
					sleep(timetowait);
				} catch (Exception e) {
					// Sleep clears the interrupted flag when it throws, so it is set again here to
					// make the while condition end the loop.
					interrupt();
				}
		}
		Shared.traceInformation(this.name, Shared.getMessage("Finishing"));
	}

	/**
	 * The hourly loop calls this; in this class its body is empty.
	 */
	protected void update() {
	}
	
	/**
	 * Fills result with one page of detection summaries, using the request's filter, order, offset
	 * and limit and setting total, pages and page from the window count the query returns.
	 */
	public void listDetections(HttpAuthentication authentication, String language, List_Detections result) throws SerializationException, Exception {
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultset = null;
		try {
			result.accessDetectionsSummary = new ArrayList<AccessEnforcement_Detection_Summary>();
			// A missing limit becomes 10000 and a missing offset 0; a limit above 10000 is refused
			// before any connection is taken.
			if (result.limit == null)
				result.limit = 10000;
			if (result.offset == null)
				result.offset = 0;
			if (result.limit > 10000)
				throw new SerializationException(language, "Limit value too high");
			result.total = 0L;
			result.pages = 0;
			result.page = 0;
			connection = this.database.getConnection(true);
			List<String> values = new ArrayList<>();
			// The query starts with a bare WHERE and every clause is added with a leading AND; the
			// replacements below repair the joint, so the string must keep exactly this form.
			String command = "SELECT number, datetime, device, plate, state, record, count(*) OVER() AS total FROM detections WHERE";
			command += " AND type='" + AccessEnforcement.class.getName() + "'";
			if (result.filter != null) {
				String filter = result.filter;
				// A filter text of state IN is rewritten to state= before it is turned into
				// parameters.
				filter = filter.replaceAll("state IN", "state=");
				// SQL.getParameters receives the allowed words in SQL_NAMES and collects the
				// values into the list that setParameters later binds in the same order.
				command += " AND " + SQL.getParameters(filter, SQL_NAMES, values);
			}
			if (result.order != null)
				command += " ORDER BY " + SQL.getParameters(result.order, SQL_NAMES, values);
			else
				command += " ORDER BY number ASC";
			if (result.offset != null)
				command += " OFFSET " + result.offset;
			if (result.limit != null)
				command += " LIMIT " + result.limit;
			// With a filter the text reads WHERE AND ..., which becomes WHERE ...; with no filter
			// the type clause still supplies the AND.
			command = command.replace("WHERE AND", "WHERE");
			command = command.replace("WHERE ORDER", "ORDER");
			statement = connection.prepareStatement(command);
			SQL.setParameters(statement, values);
			resultset = statement.executeQuery();
			// Caches device lookups for this one call, so many rows from the same device cost one
			// model lookup.
			Map<String, AccessEnforcement> map = new HashMap<>(); 
			while (resultset.next()) {
				AccessEnforcement_Detection_Summary summary = new AccessEnforcement_Detection_Summary();
				summary.number = resultset.getLong(1);
				summary.timestamp = resultset.getTimestamp(2).getTime();
				summary.deviceIdentifier = resultset.getString(3);
				AccessEnforcement device = this.getAccessEnforcement(summary.deviceIdentifier, map);
				if (device != null)
					summary.deviceName = device.information.name;
				summary.plate = resultset.getString(4);
				summary.state = resultset.getInt(5);
				summary.stateName = AccessEnforcement_Detection_State.getDescription(language, summary.state);
				summary.record = resultset.getString(6);
				try {
					// Each row runs its own count query on another connection; a failure there
					// leaves numberViolations unchanged and the row is still returned.
					summary.numberViolations = this.getNumberViolationsPlate(summary.plate);
				} catch (Exception e) {
				}
				result.accessDetectionsSummary.add(summary);
				// Total is read only from the first row, since count(*) OVER() repeats it on every
				// row; with no rows total, pages and page stay 0.
				if (result.total == 0) {
					result.total = resultset.getLong(7);
					// For total 25 and limit 10, pages is ceil(2.5) = 3; an offset of 20 gives
					// page floor(2.0) = 2, counted from zero.
					result.pages = (int) Math.ceil((float) result.total / result.limit);
					result.page = (int) Math.floor((float) result.offset / result.limit);
				}
			}
		} catch (Exception exception) {
			Shared.traceError(this.name, Shared.getMessage(language, "List detections"), exception, authentication, Shared.getLanguage());
			throw exception;
		} finally {
			this.database.releaseConnection(connection, statement, resultset);
		}
	}
	

	/**
	 * Checks the plate against contracts of the detection's device at the detection's own
	 * timestamp.
	 */
	public Access_Contract hasPermission(AccessEnforcement_Detection detection, String plate) throws Exception {
		return hasPermission(detection.timestamp, detection.device.getIdentifier(), plate);
	}
	
	/**
	 * Returns the first contract valid at the timestamp for the device whose timetable allows that
	 * minute of the day, or null; exact or catch-all plates are tried first, then plates with a
	 * leading or trailing asterisk.
	 */
	public Access_Contract hasPermission(long timestamp, String device, String plate) throws Exception {
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultset = null;
		try {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(timestamp);
			int year = calendar.get(Calendar.YEAR);
			int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
			// Minute of the day indexes the timetable's minutes array, so 14:30 gives 14 * 60 + 30
			// = 870, within 0 to 1439.
			int minuteDay = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
			plate = plate.toUpperCase();
			connection = this.database.getConnection(true);
			String command = "SELECT C.value, T.minutes FROM contracts C, timetables T, calendars_timetables CT ";
			command += " WHERE C.commencement < ? AND C.expiration > ? AND C.device = ? AND C.calendar = CT.calendar AND CT.timetable = T.identifier AND CT.year = ? AND CT.day = ?";
			command += " AND CT.timetable = T.identifier AND (C.plate = ? OR C.plate = ?)";
			statement = connection.prepareStatement(command);
			statement.setTimestamp(1, new Timestamp(timestamp));
			statement.setTimestamp(2, new Timestamp(timestamp));
			statement.setString(3, device);
			statement.setInt(4, year);
			statement.setInt(5, dayOfYear);
			// The upper-cased, trimmed plate or the plain asterisk contract both count as a match
			// in this first query.
			statement.setString(6, plate.trim());
			statement.setString(7, "*");
			resultset = statement.executeQuery();
			while (resultset.next()) {
				Access_Contract contract = Serialization.deserialize(Access_Contract.class, resultset.getString(1));
				// A positive entry for the current minute means the timetable allows access then;
				// zero or less leaves the next row to be tried.
				Integer[] minutes = (Integer[]) resultset.getArray(2).getArray();
				if (minutes[minuteDay] > 0)
					return contract;
			}
			// No exact match: try contracts whose plate has a leading or trailing wildcard
			statement.close();
			command = "SELECT C.value, T.minutes FROM contracts C, timetables T, calendars_timetables CT ";
			command += " WHERE C.commencement < ? AND C.expiration > ? AND C.device = ? AND C.calendar = CT.calendar AND CT.timetable = T.identifier AND CT.year = ? AND CT.day = ?"; 
			// Only contracts whose plate holds an asterisk come back here; the match itself is
			// checked in Java below.
			command += " AND CT.timetable = T.identifier AND (C.plate like '%*%')";
			statement = connection.prepareStatement(command);
			statement.setTimestamp(1, new Timestamp(timestamp));
			statement.setTimestamp(2, new Timestamp(timestamp));
			statement.setString(3, device);
			statement.setInt(4, year);
			statement.setInt(5, dayOfYear);
			resultset = statement.executeQuery();
			while (resultset.next()) {
				Access_Contract contract = Serialization.deserialize(Access_Contract.class, resultset.getString(1));
				String contractPlate = contract.vehicle.plate;
				boolean patternMatch = false;
				// A contract plate of *123 matches any upper-cased plate ending in 123; the
				// comparison uses the plate as upper-cased but not trimmed.
				if (contractPlate.startsWith("*")) {
					patternMatch = plate.endsWith(contractPlate.substring(1));
				}
				else if(contractPlate.endsWith("*")) {
					patternMatch = plate.startsWith(contractPlate.substring(0, contractPlate.length() - 1));
				}
				if (patternMatch && ((Integer[]) resultset.getArray(2).getArray())[minuteDay] > 0)
					return contract;
			}
			// No exact, catch-all or pattern contract allowed this minute, so the plate has no
			// permission.
			return null;
		} catch (Exception exception) {
			throw exception;
		} finally {
			this.database.releaseConnection(connection, statement, resultset);
		}
	}

	/**
	 * Same paging, filter and count logic as listDetections, but each row is the full detection
	 * read from its stored JSON value.
	 */
	public void getDetections(HttpAuthentication authentication, String language, List_Detections result) throws SerializationException, Exception {
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultset = null;
		try {
			result.accessDetections = new ArrayList<AccessEnforcement_Detection>();
			if (result.limit == null)
				result.limit = 10000;
			if (result.offset == null)
				result.offset = 0;
			if (result.limit > 10000)
				throw new SerializationException(language, "Limit value too high");
			result.total = 0L;
			result.pages = 0;
			result.page = 0;
			connection = this.database.getConnection(true);
			List<String> values = new ArrayList<>();
			// Unlike the summary listing, the filter is passed to SQL.getParameters without the
			// state IN rewrite.
			String command = "SELECT number, value, count(*) OVER() AS total FROM detections WHERE";
			command += " AND type='" + AccessEnforcement.class.getName() + "'";
			if (result.filter != null)
				command += " AND " + SQL.getParameters(result.filter, SQL_NAMES, values);
			if (result.order != null)
				command += " ORDER BY " + SQL.getParameters(result.order, SQL_NAMES, values);
			else
				command += " ORDER BY number ASC";
			if (result.offset != null)
				command += " OFFSET " + result.offset;
			if (result.limit != null)
				command += " LIMIT " + result.limit;
			command = command.replace("WHERE AND", "WHERE");
			command = command.replace("WHERE ORDER", "ORDER");
			System.out.println(command);
			statement = connection.prepareStatement(command);
			SQL.setParameters(statement, values);
			resultset = statement.executeQuery();
			while (resultset.next()) {
				// The stored JSON does not carry the row number, so it is set from the first
				// column after deserializing.
				AccessEnforcement_Detection detection = Serialization.deserialize(AccessEnforcement_Detection.class, resultset.getString(2));
				detection.number = resultset.getLong(1);
				try {
					// The plate comes from the last state; a detection with no state or vehicle
					// throws here and is kept without a violation count.
					detection.numberViolations = this.getNumberViolationsPlate(detection.getLastState().vehicle.plate);
				} catch (Exception e) {
				}
				result.accessDetections.add(detection);
				if (result.total == 0) {
					result.total = resultset.getLong(3);
					result.pages = (int) Math.ceil((float) result.total / result.limit);
					result.page = (int) Math.floor((float) result.offset / result.limit);
				}
			}
		} catch (Exception exception) {
			Shared.traceError(this.name, Shared.getMessage(language, "Get detections"), exception, authentication, Shared.getLanguage());
			throw exception;
		} finally {
			this.database.releaseConnection(connection, statement, resultset);
		}
	}

	/**
	 * Loads one detection by number, with its count of violations and, when images is true, the
	 * pictures from its archive; a missing row and every other failure surface as a
	 * ServerException holding the cause's text.
	 */
	public AccessEnforcement_Detection getDetection(long detectionNumber, boolean images) throws ServerException {
		try {
			Connection connection = null;
			PreparedStatement statement = null;
			ResultSet resultset = null;
			try {
				connection = this.database.getConnection(true);
				statement = connection.prepareStatement("SELECT value FROM detections WHERE number = ?");
				statement.setLong(1, detectionNumber);
				resultset = statement.executeQuery();
				if (resultset.next()) {
					AccessEnforcement_Detection detection = Serialization.deserialize(AccessEnforcement_Detection.class, resultset.getString(1));
					detection.number = detectionNumber;
					try {
						detection.numberViolations = this.getNumberViolationsPlate(detection.getLastState().vehicle.plate);
					} catch (Exception e) {
					}
					if (images)
						this.addImages(detection);
					return detection;
				} else {
					throw new Exception(Shared.getMessage("Detection does not exists"));
				}
			} catch (Exception exception) {
				throw new ServerException(exception.toString());
			} finally {
				this.database.releaseConnection(connection, statement, resultset);
			}
		} catch (Exception exception) {
			throw new ServerException(exception.toString());
		}
	}

	/**
	 * Returns the timestamp stored in the JSON of the device's newest detection by datetime, or -1
	 * when the device has none.
	 */
	public long getLastDetection(AccessEnforcement access) throws ServerException {
		try {
			Connection connection = null;
			PreparedStatement statement = null;
			ResultSet resultset = null;
			try {
				connection = this.database.getConnection(true);
				statement = connection.prepareStatement("SELECT value, number FROM detections WHERE device = ? ORDER BY datetime desc LIMIT 1");
				statement.setString(1, access.getIdentifier());
				resultset = statement.executeQuery();
				if (resultset.next()) {
					AccessEnforcement_Detection detection = Serialization.deserialize(AccessEnforcement_Detection.class,
							resultset.getString(1));
					return detection.timestamp;
				} else {
					return -1;
				}
			} catch (Exception exception) {
				throw new ServerException(exception.toString());
			} finally {
				this.database.releaseConnection(connection, statement, resultset);
			}
		} catch (Exception exception) {
			throw new ServerException(exception.toString());
		}
	}

	/**
	 * Adds the archived images to a detection already in hand and traces the access with device
	 * number, date and plate as the resource text.
	 */
	public AccessEnforcement_Detection getDetection(HttpAuthentication authentication, AccessEnforcement_Detection detection, String language) throws ServerException {
		try {
			this.addImages(detection);
			// The device number is padded to two digits, so device 7 appears as 07 in the trace.
			String resource = Shared.getMessage(language, "Device") + " = " + String.format("%02d", detection.device.number) + ", " + Shared.getMessage(language, "date") + " = "
					+ Device.getDate(detection.timestamp) + ", " + Shared.getMessage(language, "plate") + " = " + detection.getLastState().vehicle.getPlate();
			Shared.traceInformation(this.name, Shared.getMessage("Get detection"), resource, authentication, language);
			return detection;
		} catch (Exception exception) {
			throw new ServerException(exception.toString());
		}
	}

	/**
	 * Appends a new state to a detection when the transition is allowed, stamps it with the user
	 * and time, and writes plate, state and JSON back to its row; a non-empty selected image is
	 * then stored into the detection's archive.
	 */
	public boolean setDetection(HttpAuthentication authentication, AccessEnforcement_Detection detection, AccessEnforcement_Detection_State detectionState, byte[] selectedImage,
			String language) throws ServerException, Exception {
		Connection connection = null;
		PreparedStatement statement = null;
		try {
			try {
				connection = this.database.getConnection(true);
				AccessEnforcementInformation information = this.getAccessEnforcementInformation(detection.device.getIdentifier());
				AccessEnforcement_Detection_State currentDetectionState = detection.getLastState();
				// Clearing images keeps image bytes out of the JSON written to the value column
				// below.
				detection.images = null;
				if (detection == null)
					throw new Exception(Shared.getMessage(language, "Invalid detection"));
				// Resubmitting a state equal to the current one succeeds without writing anything.
				if (Serialization.equals(currentDetectionState, detectionState))
					return true;
				// Allowed moves are 0 to 1 or 2, 1 to 2 or 3, 3 to 2 or 3, and 2 to 2 or 1; for
				// example going from 0 straight to 3 is refused.
				boolean correct = ((currentDetectionState.state == 0) && (detectionState.state == 1)) || ((currentDetectionState.state == 0) && (detectionState.state == 2))
						|| ((currentDetectionState.state == 1) && (detectionState.state == 2)) || ((currentDetectionState.state == 1) && (detectionState.state == 3))
						|| ((currentDetectionState.state == 3) && (detectionState.state == 2)) || ((currentDetectionState.state == 3) && (detectionState.state == 3))
						|| ((currentDetectionState.state == 2) && (detectionState.state == 2)) || ((currentDetectionState.state == 2) && (detectionState.state == 1));
				if (!correct)
					throw new ServerException(Shared.getMessage(language, "Invalid state"));
				if (authentication.username == null)
					throw new ServerException(Shared.getMessage(language, "Invalid username"));
				// State 1 needs a revision, state 3 a validation with a police license, and state
				// 2 a discarded reason; each gets the request's user name and the current time.
				if (detectionState.state == 1) {
					if (detectionState.revision == null)
						throw new ServerException(Shared.getMessage(language, "Invalid state"));
					detectionState.revision.user = authentication.username;
					detectionState.revision.timestamp = System.currentTimeMillis();
				}
				if (detectionState.state == 3) {
					if (detectionState.validation == null)
						throw new ServerException(Shared.getMessage(language, "Invalid state"));
					if (detectionState.validation.policeLicense == null)
						throw new ServerException(Shared.getMessage(language, "Invalid police license"));
					detectionState.validation.user = authentication.username;
					detectionState.validation.timestamp = System.currentTimeMillis();
				}
				if (detectionState.state == 2) {
					if (detectionState.discarded == null)
						throw new ServerException(Shared.getMessage(language, "Invalid reason"));
					// The discarded reason's code is turned into its stored description before
					// saving.
					detectionState.discarded.codeName = AccessEnforcement_Detection_State_Discarded.getDescription(detectionState.discarded.code);
					detectionState.discarded.user = authentication.username;
					detectionState.discarded.timestamp = System.currentTimeMillis();
				}
				// The state is added before the plate is normalised, but it is the same object, so
				// the stored JSON still gets the plate without whitespace.
				detection.states.add(detectionState);
				if (detectionState.vehicle.plate != null)
					detectionState.vehicle.plate = detectionState.vehicle.plate.replaceAll("\\s+", "");
				// Plate and state are also kept as columns so listing filters and violation counts
				// can use them without parsing the JSON.
				statement = connection.prepareStatement("UPDATE detections SET plate = ?, state = ?, value = ? WHERE number = ?");
				statement.setString(1, detectionState.vehicle.getPlate());
				statement.setShort(2, detectionState.state);
				PGobject jsonObject = new PGobject();
				jsonObject.setType("json");
				jsonObject.setValue(Serialization.toString(detection));
				statement.setObject(3, jsonObject);
				statement.setLong(4, detection.number);
				statement.executeUpdate();
				Shared.traceInformation(this.name, Shared.getMessage("Set detection"), statement.toString(), authentication, language);
				// The image step comes after the row update, so an archive failure does not undo
				// the saved state.
				if (selectedImage != null)
					if (selectedImage.length > 0) {
						this.addImages(detection);
						// Only when setImage reports true is the archive written again through
						// ZIP.zip, with the decrypted storage password and folder of the device.
						if (detection.setImage("selected", selectedImage))
							ZIP.zip(detection, Licence.decrypt(information.storage.storagePassword), information.storage.storageFolder);
					}
				return true;
			} catch (ServerException exception) {
				Shared.traceError(this.name, Shared.getMessage("Set detection"), exception);
				throw exception;
			} catch (Exception exception) {
				Shared.traceError(this.name, Shared.getMessage("Set detection"), exception);
				throw exception;
			}
		} finally {
			this.database.releaseConnection(connection, statement);
		}
	}

	/**
	 * Counts detections of this type with the same plate and a non-null record; any database error
	 * gives 0 instead of an exception.
	 */
	private int getNumberViolationsPlate(String plate) throws SerializationException, Exception {
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultset = null;
		try {
			connection = this.database.getConnection(true);
			String command = "SELECT COUNT(*) FROM detections WHERE plate=? AND type='" + AccessEnforcement.class.getName() + "' AND record is not null";
			statement = connection.prepareStatement(command);
			statement.setString(1, plate);
			resultset = statement.executeQuery();
			int count = 0;
			if (resultset.next()) {
				count = resultset.getInt(1);
			}
			return count;
		} catch (Exception exception) {
			return 0;
		} finally {
			this.database.releaseConnection(connection, statement, resultset);
		}
	}

	/**
	 * Reads the archive at storage folder, date path and timestamp name, checks its SHA-512
	 * against the .sha file, and adds every non-JSON entry as an image; any failure is traced and
	 * the detection is left without new images.
	 */
	protected void addImages(AccessEnforcement_Detection detection) {
		try {
			// Both date patterns pass through Shared.getMessage, so the folder and file names
			// depend on what it returns for these keys.
			SimpleDateFormat formatoImagen1 = new SimpleDateFormat(Shared.getMessage("yyyy/MM/dd"));
			SimpleDateFormat formatoImagen2 = new SimpleDateFormat(Shared.getMessage("yyyyMMddHHmmssSSS"));
			AccessEnforcement device = (AccessEnforcement) Shared.model.getDevice(detection.device.getIdentifier());
			AccessEnforcementInformation information = device.getDeviceInformation();
			String path = information.storage.storageFolder;
			File fpathImage = new File(path + "/" + formatoImagen1.format(detection.timestamp));
			File imagezip = new File(fpathImage.getAbsolutePath() + "/" + formatoImagen2.format(detection.timestamp) + ".zip");
			File imagesha = new File(fpathImage.getAbsolutePath() + "/" + formatoImagen2.format(detection.timestamp) + ".sha");
			// Both the archive and its digest file must exist; otherwise nothing is loaded and no
			// error is traced.
			if (imagezip.exists() && imagesha.exists()) {
				MessageDigest messageDigest = MessageDigest.getInstance("SHA-512");
				messageDigest.reset();
				messageDigest.update(Files.readAllBytes(imagezip.toPath()));
				// The digest is upper-case hex, and the .sha file content must equal it exactly,
				// with no trailing newline, or the images are skipped.
				String sha1 = DatatypeConverter.printHexBinary(messageDigest.digest());
				String sha2 = new String(Files.readAllBytes(imagesha.toPath()));
				if (sha1.equals(sha2)) {
					ZipFile zipFile = new ZipFile(imagezip, Licence.decrypt(information.storage.storagePassword).toCharArray());
					for (FileHeader fileHeader : zipFile.getFileHeaders()) {
						String filename = fileHeader.getFileName();
						// JSON entries in the archive are skipped; every other entry becomes an
						// image.
						if (!filename.endsWith("json")) {
							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							ZipInputStream zis = zipFile.getInputStream(fileHeader);
							int length = 0;
							byte[] buffer = new byte[8192];
							while ((length = zis.read(buffer)) != -1)
								bos.write(buffer, 0, length);
							zis.close();
							bos.close();
							AccessEnforcement_Detection_Image image = new AccessEnforcement_Detection_Image();
							// The name is split at the last dot, so front.plate.jpg gives name
							// front.plate and format jpg; a name with no dot throws and ends the
							// load.
							image.name = filename.substring(0, filename.lastIndexOf("."));
							image.format = filename.substring(filename.lastIndexOf(".") + 1, filename.length());
							image.data = bos.toByteArray();
							if (detection.images == null)
								detection.images = new ArrayList<AccessEnforcement_Detection_Image>();
							detection.images.add(image);
						}
					}
				}
			}
		} catch (Exception exception) {
			Shared.traceError(this.name, Shared.getMessage("Get image"), exception);
		}
	}

	/**
	 * Looks the device up in the per-call cache, then the local model, then external devices;
	 * unknown devices are not cached, and errors give null.
	 */
	private AccessEnforcement getAccessEnforcement(String identifier, Map<String, AccessEnforcement> map) {
		try {
			if (map.containsKey(identifier))
				return map.get(identifier);
			AccessEnforcement device = (AccessEnforcement) Shared.model.getDevice(identifier);
			if (device == null)
				device = (AccessEnforcement) Shared.model.getDeviceExternal(identifier);
			if (device == null)
				return null;
			map.put(identifier, device);
			return device;
		} catch (Exception exception) {
			return null;
		}
	}

	/**
	 * Same lookup order as the cached variant, but a device found nowhere raises Device not found.
	 */
	private AccessEnforcement getAccessEnforcement(String identifier) throws ServerException, Exception {
		AccessEnforcement device = (AccessEnforcement) Shared.model.getDevice(identifier);
		if (device == null)
			device = (AccessEnforcement) Shared.model.getDeviceExternal(identifier);
		if (device == null)
			throw new ServerException(Shared.getMessage("Device not found"));
		return device;
	}

	/**
	 * Returns the device's information, trying local then external devices, and raises Device not
	 * found when neither has it.
	 */
	protected AccessEnforcementInformation getAccessEnforcementInformation(String identifier) throws ServerException, Exception {
		AccessEnforcement device = (AccessEnforcement) Shared.model.getDevice(identifier);
		if (device == null)
			device = (AccessEnforcement) Shared.model.getDeviceExternal(identifier);
		if (device == null)
			throw new ServerException(Shared.getMessage("Device not found"));
		return device.getDeviceInformation();
	}

}
