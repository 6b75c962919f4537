/*
 * Holds a password reset request: its token, contact details, linked user, lifecycle timestamps
 * and free-form details. The nested Marshaler writes resets to JSON and reads them back. Reading
 * turns the JSON object into a flat string map and hands it to the map constructor, which takes
 * out the known fields and keeps whatever is left as details. The token is drawn lazily from
 * TOKENS the first time it is read. A reset counts as active until it has a reset time or an
 * expiry time.
 */
package com.renletro.service.auth;

import com.renletro.utils.app.Configuration;
import com.renletro.utils.data.IterableArray;
import com.renletro.utils.data.mime.json.DefaultJsonMarshaler;
import com.renletro.utils.io.MarshalerException;
import com.renletro.utils.io.TimestampSerialiser;
import com.renletro.utils.json.JsonMarshaler;
import com.renletro.utils.json.JsonReader;
import com.renletro.utils.json.JsonWriter;
import com.renletro.utils.text.Strings;

import java.io.DataOutput;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Map;

/**
 * Default password reset implementation, with its JSON marshaler.
 */
public class DefaultPasswordReset implements PasswordReset {

	public static final String FIELD_TOKEN = "token";
	public static final String FIELD_APPLICATION = "application";
	public static final String FIELD_CONTACTNAME = "contact_name";
	public static final String FIELD_EMAIL = "email";
	public static final String FIELD_PUBLIDNS = "public_dns";
	public static final String FIELD_LOCALE = "locale";
	public static final String FIELD_USER = "user";
	public static final String FIELD_CREATEDON = "created_on";
	public static final String FIELD_SENTON = "sent_on";
	public static final String FIELD_RESETON = "reset_on";
	public static final String FIELD_EXPIREDON = "expired_on";
	public static final String FIELD_DETAILS = "details";

	private String token;

	private String application;

	private String contactName;

	private String email;

	private String publicDNS;

	private String locale;

	// Refers to existing domain entity
	private User user;

	private Timestamp createdOn;

	private Timestamp sentOn;

	private Timestamp resetOn;

	private Timestamp expiredOn;

	/**
	 * Catch-all for map entries that are not named fields; it stays null until a detail is set or
	 * leftover entries exist.
	 */
	private Configuration details;

	public DefaultPasswordReset() {
	}

	/**
	 * Builds a reset from a flat map of field values. Known fields are removed from the map; any remaining entries become the
	 * details.
	 * 
	 * @param all the field values
	 */
	public DefaultPasswordReset(Map<String, String> all) {
		// Each known field is removed so that only unrecognised keys are left for the details
		// check below; the caller's map is changed.
		this.token = all.remove(FIELD_TOKEN);
		this.application = all.remove(FIELD_APPLICATION);
		this.contactName = all.remove(FIELD_CONTACTNAME);
		this.email = all.remove(FIELD_EMAIL);
		this.publicDNS = all.remove(FIELD_PUBLIDNS);
		this.locale = all.remove(FIELD_LOCALE);
		// Must run before the isEmpty check: it removes the plain user key but only reads the
		// nested user.id key, so that entry stays in the map and ends up in the details.
		readUser(all);
		this.createdOn = readTimestamp(FIELD_CREATEDON, all);
		this.sentOn = readTimestamp(FIELD_SENTON, all);
		this.resetOn = readTimestamp(FIELD_RESETON, all);
		this.expiredOn = readTimestamp(FIELD_EXPIREDON, all);
		// Details stay null when every entry was a known field.
		if (!all.isEmpty()) {
			this.details = new Configuration().loadMap(all);
		}
	}

	private void readUser(Map<String, String> all) {
		String number = all.remove(FIELD_USER);
		// A non-numeric value leaves the user unset; for example user=42 gives a user carrying
		// only id 42.
		if (Strings.isNumber(number)) {
			user = new DefaultUser().setId(Integer.parseInt(number));
		}
		// a nested user id key takes precedence
		number = all.get(FIELD_USER + ".id");
		// If both keys are numeric, the user built from user.id replaces the one built from the
		// plain key.
		if (Strings.isNumber(number)) {
			user = new DefaultUser().setId(Integer.parseInt(number));
		}
	}

	/**
	 * Removes the field and accepts either epoch milliseconds, so a digit string "1000" becomes
	 * new Timestamp(1000L), or text that TimestampSerialiser parses; an empty value gives null.
	 */
	static Timestamp readTimestamp(String field, Map<String, String> values) {
		String value = values.remove(field);
		if (Strings.isNumber(value)) {
			return new Timestamp(Long.parseLong(value));
		} else if (null != Strings.emptyToNull(value)) {
			TimestampSerialiser serialiser = new TimestampSerialiser();
			return (Timestamp) serialiser.fromString(value);
		}
		return null;
	}

	@Override
	public String getETag() {
		// Concatenates token, email and creation time, hashes the UTF-8 bytes with MD5 and wraps
		// the hex in double quotes. Calling getToken may generate a token first. A null email or
		// time is appended as the text "null".
		StringBuilder builder = new StringBuilder();
		builder.append(getToken()).append(getEmail()).append(getCreatedOn());
		return '"' + Strings.encodeAsHex(Strings.MD5(builder.toString().getBytes(Strings.UTF8_CHARACTERSET))) + '"';
	}

	/**
	 * Writes the same three values as getETag as raw UTF-8 bytes with no separator; email and
	 * creation time must be set, since their bytes are read directly.
	 */
	public void buildETag(DataOutput output) throws IOException {
		output.write(getToken().getBytes(Strings.UTF8_CHARACTERSET));
		output.write(getEmail().getBytes(Strings.UTF8_CHARACTERSET));
		output.write(getCreatedOn().toString().getBytes(Strings.UTF8_CHARACTERSET));
	}

	@Override
	public JsonMarshaler createMarshaller() {
		return new Marshaler();
	}

	@Override
	public boolean isActive() {
		// Active means neither reset nor expired; sentOn plays no part.
		return null == resetOn && null == expiredOn;
	}

	@Override
	public User getUser() {
		return user;
	}

	@Override
	public PasswordReset setUser(User user) {
		this.user = user;
		return this;
	}

	@Override
	public String getEmail() {
		return email;
	}

	@Override
	public PasswordReset setEmail(String email) {
		this.email = email;
		return this;
	}

	@Override
	public String getApplication() {
		return application;
	}

	@Override
	public PasswordReset setApplication(String application) {
		this.application = application;
		return this;
	}

	@Override
	public String getContactName() {
		return contactName;
	}

	@Override
	public PasswordReset setContactName(String contactName) {
		this.contactName = contactName;
		return this;
	}

	@Override
	public String getPublicDNS() {
		return publicDNS;
	}

	@Override
	public PasswordReset setPublicDNS(String dns) {
		this.publicDNS = dns;
		return this;
	}

	@Override
	public String getLocale() {
		// Falls back to the linked user's locale when the reset's own locale is unset according to
		// Strings.isNull.
		if (!Strings.isNull(locale)) {
			return locale;
		} else if (null != user) {
			return user.getLocale();
		} else {
			return null;
		}
	}

	@Override
	public PasswordReset setLocale(String locale) {
		this.locale = locale;
		return this;
	}

	@Override
	public String getToken() {
		// Draws a token from the shared TOKENS source the first time one is needed and keeps it.
		// Equals and hashCode read the field directly, so they see null until this has run.
		if (Strings.isNull(token)) {
			token = TOKENS.next();
		}
		return token;
	}

	@Override
	public Configuration getDetails() {
		return details;
	}

	@Override
	public String getDetail(String name) {
		if (null != details) {
			return details.getProperty(name);
		}
		return null;
	}

	@Override
	public PasswordReset setDetails(Configuration properties) {
		this.details = properties;
		return this;
	}

	@Override
	public PasswordReset setDetail(String name, String value) {
		// A null value is ignored rather than removing an entry; the details object is created on
		// the first non-null value.
		if (null != value) {
			if (null == details) {
				details = new Configuration();
			}
			details.setProperty(name, value);
		}
		return this;
	}

	@Override
	public PasswordReset setToken(String token) {
		this.token = token;
		return this;
	}

	@Override
	public Timestamp getCreatedOn() {
		return createdOn;
	}

	@Override
	public PasswordReset setCreatedOn(Timestamp createdOn) {
		this.createdOn = createdOn;
		return this;
	}

	@Override
	public Timestamp getSentOn() {
		return sentOn;
	}

	@Override
	public PasswordReset setSentOn(Timestamp sentOn) {
		this.sentOn = sentOn;
		return this;
	}

	@Override
	public Timestamp getResetOn() {
		return resetOn;
	}

	@Override
	public PasswordReset setResetOn(Timestamp resetOn) {
		this.resetOn = resetOn;
		return this;
	}

	@Override
	public Timestamp getExpiredOn() {
		return expiredOn;
	}

	@Override
	public PasswordReset setExpiredOn(Timestamp expiredOn) {
		this.expiredOn = expiredOn;
		return this;
	}

	@Override
	public String toString() {
		return "DefaultPasswordReset :" + " \\{" + "token:" + this.token + ", application:" + this.application + ", contactName:"
				+ this.contactName + ", email:" + this.email + ", publicDNS:" + this.publicDNS + ", locale:" + this.locale + ", user:"
				+ this.user + ", createdOn:" + this.createdOn + ", sentOn:" + this.sentOn + ", resetOn:" + this.resetOn + ", expiredOn:"
				+ this.expiredOn + ", details:" + this.details + "\\}";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only email and token contribute, matching equals; a token generated later by getToken
		// changes the hash.
		result = prime * result + ((email == null) ? 0 : email.hashCode());
		result = prime * result + ((token == null) ? 0 : token.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		DefaultPasswordReset other = (DefaultPasswordReset) obj;
		if (email == null) {
			if (other.email != null) {
				return false;
			}
		} else if (!email.equals(other.email)) {
			return false;
		}
		if (token == null) {
			if (other.token != null) {
				return false;
			}
		} else if (!token.equals(other.token)) {
			return false;
		}
		return true;
	}

	public static class Marshaler extends DefaultJsonMarshaler {

		@Override
		public void marshal(Object object, JsonWriter writer) throws IOException, MarshalerException {
			// A collection or array is written as a JSON array of reset objects; anything else is
			// cast to PasswordReset and written as one object.
			if (object instanceof Collection) {
				marshalResets((Collection) object, writer);
			} else if (object.getClass().isArray()) {
				marshalResets(new IterableArray(object), writer);
			} else {
				marshalReset((PasswordReset) object, writer);
			}
		}

		private void marshalReset(PasswordReset reset, JsonWriter writer) throws IOException, MarshalerException {
			writer.writeStartObject();
			// The public DNS and user fields are not written here.
			writer.writeField(FIELD_TOKEN, reset.getToken());
			writer.writeField(FIELD_APPLICATION, reset.getApplication());
			writer.writeField(FIELD_CONTACTNAME, reset.getContactName());
			writer.writeField(FIELD_EMAIL, reset.getEmail());
			writer.writeField(FIELD_LOCALE, reset.getLocale());
			writer.writeField(FIELD_CREATEDON, reset.getCreatedOn());
			writer.writeField(FIELD_SENTON, reset.getSentOn());
			writer.writeField(FIELD_RESETON, reset.getResetOn());
			writer.writeField(FIELD_EXPIREDON, reset.getExpiredOn());
			writer.writeField(FIELD_DETAILS, reset.getDetails());
			writer.writeEndObject();
		}

		private void marshalResets(Iterable<PasswordReset> object, JsonWriter writer) throws IOException {
			writer.writeStartArray();
			for (PasswordReset passwordReset : object) {
				marshalReset(passwordReset, writer);
			}
			writer.writeEndArray();
		}

		@Override
		public Object unmarshal(JsonReader reader) throws IOException, MarshalerException {
			// The whole object is read as a flat string map and field parsing is left to the map
			// constructor, so timestamps may arrive as epoch milliseconds or as formatted text.
			return new DefaultPasswordReset(readAsMap(reader));
		}

		@Override
		public boolean isUnmarshalingSupported() {
			return true;
		}

	}

}
