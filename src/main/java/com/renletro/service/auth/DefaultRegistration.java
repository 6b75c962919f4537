/*
 * Holds a request to register a user and turns it into JSON and back. A registration is either
 * filled through chained setters or built from a flat map of string fields, where known keys are
 * taken out and any leftover keys become its details. The nested Marshaler writes one
 * registration, or a collection or array of them, and reads one back by passing the reader's map
 * to that same constructor. The token is assigned on first read, and getUser creates an unsaved
 * user when none is linked. generateSecret hashes a random token and marks the registration as
 * needing a password reset.
 */
package com.renletro.service.auth;

import com.renletro.utils.app.Configuration;
import com.renletro.utils.data.IterableArray;
import com.renletro.utils.data.mime.json.DefaultJsonMarshaler;
import com.renletro.utils.io.MarshalerException;
import com.renletro.utils.json.JsonMarshaler;
import com.renletro.utils.json.JsonReader;
import com.renletro.utils.json.JsonWriter;
import com.renletro.utils.text.PasswordHash;
import com.renletro.utils.text.Strings;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Map;

/**
 * Default registration implementation, with its JSON marshaler.
 */
public class DefaultRegistration implements Registration {

	/**
	 * These keys are shared by the map constructor and the Marshaler, so renaming one changes both
	 * the input and the output format; the password and public DNS keys are read from the map but
	 * never written to JSON.
	 */
	public static final String FIELD_TOKEN = "token";
	public static final String FIELD_APPLICATION = "application";
	public static final String FIELD_LOGINNAME = "user_name";
	public static final String FIELD_CONTACTNAME = "contact_name";
	public static final String FIELD_EMAIL = "email";
	public static final String FIELD_SECRET = "password";
	public static final String FIELD_PUBLIDNS = "public_dns";
	public static final String FIELD_LOCALE = "locale";
	public static final String FIELD_TIMEZONE = "time_zone";
	public static final String FIELD_USER = "user";
	public static final String FIELD_CREATEDON = "created_on";
	public static final String FIELD_UPDATEDON = "updated_on";
	public static final String FIELD_SENTON = "sent_on";
	public static final String FIELD_DETAILS = "details";

	private String token;

	private String application;

	private String loginName;

	private String contactName;

	private String email;

	// plain text as received, hashed once set with its encryption
	private String secret;

	/**
	 * Stays null until a secret is set with an encryption, setEncryption is called or
	 * generateSecret falls back to BCrypt.
	 */
	private PasswordHash encryption;

	private String publicDNS;

	private String locale;

	private String timeZone;

	// Refers to existing domain entity, or the user to create
	private User user;

	/**
	 * Neither read from the map nor written to JSON, so it is set only through setPasswordReset.
	 */
	private String passwordReset;

	private Timestamp createdOn;

	private Timestamp updatedOn;

	private Timestamp sentOn;

	/**
	 * Null when the map had no leftover keys; getDetail checks for that.
	 */
	private Configuration details;

	// set when the secret was generated rather than chosen
	private boolean generated;

	public DefaultRegistration() {
	}

	/**
	 * Builds a registration from a flat map of field values. Known fields are removed from the map;
	 * any remaining entries become the details.
	 * 
	 * @param all the field values
	 */
	public DefaultRegistration(Map<String, String> all) {
		// Each known key is removed rather than read, so that only unknown keys remain for the
		// details; for example {user_name: a, colour: red} gives loginName "a" and details holding
		// colour=red.
		this.token = all.remove(FIELD_TOKEN);
		this.application = all.remove(FIELD_APPLICATION);
		this.loginName = all.remove(FIELD_LOGINNAME);
		this.contactName = all.remove(FIELD_CONTACTNAME);
		this.email = all.remove(FIELD_EMAIL);
		this.secret = all.remove(FIELD_SECRET);
		this.publicDNS = all.remove(FIELD_PUBLIDNS);
		this.locale = all.remove(FIELD_LOCALE);
		this.timeZone = all.remove(FIELD_TIMEZONE);
		// Also removes "user" and "user.id", so neither ends up in the details.
		readUser(all);
		this.createdOn = DefaultPasswordReset.readTimestamp(FIELD_CREATEDON, all);
		this.updatedOn = DefaultPasswordReset.readTimestamp(FIELD_UPDATEDON, all);
		this.sentOn = DefaultPasswordReset.readTimestamp(FIELD_SENTON, all);
		// The caller's map is changed by this constructor; when nothing is left over, details
		// stays null.
		if (!all.isEmpty()) {
			this.details = new Configuration().loadMap(all);
		}
	}

	private void readUser(Map<String, String> all) {
		String number = all.remove(FIELD_USER);
		// A missing or non-numeric value leaves user unset, and getUser later supplies an unsaved
		// user.
		if (Strings.isNumber(number)) {
			user = new DefaultUser().setId(Integer.parseInt(number));
		}
		// a nested user id key takes precedence
		number = all.remove(FIELD_USER + ".id");
		// For example, {user: 5, user.id: 7} ends with a user whose id is 7.
		if (Strings.isNumber(number)) {
			user = new DefaultUser().setId(Integer.parseInt(number));
		}
	}

	@Override
	public JsonMarshaler createMarshaller() {
		return new Marshaler();
	}

	@Override
	public String getToken() {
		// Lazily assigns a token on first read, so a new registration always has a key to be stored
		// under.
		if (Strings.isNull(token)) {
			// Marshaling calls this method, so writing a registration that has no token assigns
			// one and writes it.
			token = User.TOKENS.next();
		}
		return token;
	}

	@Override
	public Registration setToken(String token) {
		this.token = token;
		return this;
	}

	@Override
	public String getApplication() {
		return application;
	}

	@Override
	public Registration setApplication(String application) {
		this.application = application;
		return this;
	}

	@Override
	public String getLoginName() {
		return loginName;
	}

	@Override
	public Registration setLoginName(String loginName) {
		this.loginName = loginName;
		return this;
	}

	@Override
	public String getContactName() {
		return contactName;
	}

	@Override
	public Registration setContactName(String contactName) {
		this.contactName = contactName;
		return this;
	}

	@Override
	public String getEmail() {
		return email;
	}

	@Override
	public Registration setEmail(String email) {
		this.email = email;
		return this;
	}

	@Override
	public String getSecret() {
		return secret;
	}

	@Override
	public Registration setSecret(String secret) {
		// The map constructor also stores the password this way, so the secret may be plain text
		// or a hash depending on how it was set.
		this.secret = secret;
		return this;
	}

	@Override
	public Registration setSecret(String secret, PasswordHash encryption) {
		this.encryption = encryption;
		// The encryption must not be null, since hash is called on it directly.
		this.secret = encryption.hash(secret);
		return this;
	}

	@Override
	public PasswordHash getEncryption() {
		return encryption;
	}

	@Override
	public Registration setEncryption(PasswordHash encryption) {
		this.encryption = encryption;
		return this;
	}

	@Override
	public String getPublicDNS() {
		return publicDNS;
	}

	@Override
	public Registration setPublicDNS(String dns) {
		this.publicDNS = dns;
		return this;
	}

	@Override
	public String getLocale() {
		return locale;
	}

	@Override
	public Registration setLocale(String locale) {
		this.locale = locale;
		return this;
	}

	@Override
	public String getTimeZone() {
		return timeZone;
	}

	@Override
	public Registration setTimeZone(String timeZone) {
		this.timeZone = timeZone;
		return this;
	}

	@Override
	public User getUser() {
		if (null == user) {
			// Creating the user here keeps getUser from returning null; the Marshaler relies on
			// this to read the id. The new user has id 0.
			user = new DefaultUser();
		}
		return user;
	}

	@Override
	public Registration setUser(User user) {
		this.user = user;
		return this;
	}

	@Override
	public String getPasswordReset() {
		return passwordReset;
	}

	@Override
	public Registration setPasswordReset(String token) {
		this.passwordReset = token;
		return this;
	}

	@Override
	public Timestamp getCreatedOn() {
		return createdOn;
	}

	@Override
	public Registration setCreatedOn(Timestamp createdOn) {
		this.createdOn = createdOn;
		return this;
	}

	@Override
	public Timestamp getUpdatedOn() {
		return updatedOn;
	}

	@Override
	public Registration setUpdatedOn(Timestamp updatedOn) {
		this.updatedOn = updatedOn;
		return this;
	}

	@Override
	public Timestamp getSentOn() {
		return sentOn;
	}

	@Override
	public Registration setSentOn(Timestamp sentOn) {
		this.sentOn = sentOn;
		return this;
	}

	@Override
	public Configuration getDetails() {
		return details;
	}

	@Override
	public Registration setDetails(Configuration details) {
		this.details = details;
		return this;
	}

	@Override
	public String getDetail(String name) {
		if (null != details) {
			return details.getProperty(name);
		}
		return null;
	}

	@Override
	public int getDetailAsInt(String name, int defaultValue) {
		String value = getDetail(name);
		if (null != value) {
			try {
				// Trimming lets " 42 " parse to 42, while "4x" falls back to the default.
				return Integer.parseInt(value.trim());
			} catch (NumberFormatException notAnInt) {
				// falls through to the default
			}
		}
		return defaultValue;
	}

	@Override
	public boolean isValid() {
		// Only the login name is checked; an empty value counts as missing, the same as null.
		return !Strings.isNull(loginName);
	}

	@Override
	public boolean isActionable() {
		return !Strings.isNull(secret);
	}

	@Override
	public boolean shouldReset() {
		// Only generateSecret sets this flag, and a later setSecret does not clear it.
		return generated;
	}

	@Override
	public Registration generateSecret() {
		if (null == encryption) {
			// An encryption chosen earlier is kept; BCrypt is used only when none is set.
			encryption = PasswordHash.BCrypt;
		}
		// The random plain text is hashed at once and never stored, so no one can log in with it
		// until the password is reset.
		setSecret(User.TOKENS.next(), encryption);
		generated = true;
		return this;
	}

	@Override
	public String toString() {
		// The secret is left out.
		return "DefaultRegistration :{token:" + this.token + ", application:" + this.application + ", loginName:"
				+ this.loginName + ", contactName:" + this.contactName + ", email:" + this.email + ", encryption:"
				+ this.encryption + ", publicDNS:" + this.publicDNS + ", locale:" + this.locale + ", timeZone:" + this.timeZone
				+ ", user:" + this.user + ", createdOn:" + this.createdOn + ", updatedOn:" + this.updatedOn + ", sentOn:"
				+ this.sentOn + ", details:" + this.details + "}";
	}

	public static class Marshaler extends DefaultJsonMarshaler {

		@Override
		public void marshal(Object object, JsonWriter writer) throws IOException, MarshalerException {
			// Collections and arrays become a JSON array of registrations; anything else must be a
			// Registration or the cast fails.
			if (object instanceof Collection) {
				// A raw cast; any element that is not a Registration fails with a
				// ClassCastException inside the loop.
				marshalRegistrations((Collection) object, writer);
			} else if (object.getClass().isArray()) {
				// IterableArray wraps the array so that it goes through the same loop as a
				// collection.
				marshalRegistrations(new IterableArray(object), writer);
			} else {
				marshalRegistration((Registration) object, writer);
			}
		}

		private void marshalRegistration(Registration registration, JsonWriter writer) throws IOException, MarshalerException {
			// The secret, its encryption and the password reset token are never written.
			writer.writeStartObject();
			writer.writeField(FIELD_TOKEN, registration.getToken());
			writer.writeField(FIELD_APPLICATION, registration.getApplication());
			writer.writeField(FIELD_LOGINNAME, registration.getLoginName());
			writer.writeField(FIELD_CONTACTNAME, registration.getContactName());
			writer.writeField(FIELD_EMAIL, registration.getEmail());
			writer.writeField(FIELD_LOCALE, registration.getLocale());
			writer.writeField(FIELD_TIMEZONE, registration.getTimeZone());
			// A user with id 0 (not stored yet) is left out. The id is written as text so that
			// readUser accepts it on the way back, for example id 7 becomes "user":"7" and is read
			// back as a user with id 7.
			if (0 < registration.getUser().getId()) {
				writer.writeField(FIELD_USER, String.valueOf(registration.getUser().getId()));
			}
			writer.writeField(FIELD_CREATEDON, registration.getCreatedOn());
			writer.writeField(FIELD_UPDATEDON, registration.getUpdatedOn());
			writer.writeField(FIELD_SENTON, registration.getSentOn());
			writer.writeField(FIELD_DETAILS, registration.getDetails());
			writer.writeEndObject();
		}

		private void marshalRegistrations(Iterable<Registration> object, JsonWriter writer) throws IOException {
			writer.writeStartArray();
			for (Registration registration : object) {
				marshalRegistration(registration, writer);
			}
			writer.writeEndArray();
		}

		@Override
		public Object unmarshal(JsonReader reader) throws IOException, MarshalerException {
			// JSON input goes through the map constructor, so the same key removal and details
			// rules apply, and a password read from JSON is kept as plain text.
			return new DefaultRegistration(readAsMap(reader));
		}

		@Override
		public boolean isUnmarshalingSupported() {
			return true;
		}

	}

}
