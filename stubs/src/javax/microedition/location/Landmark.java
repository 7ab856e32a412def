/*
 * Stand-in for JSR-179 (Location API) javax.microedition.location.Landmark,
 * which MicroEmulator 2.0.4 lacks: a named place (value class).
 */
package javax.microedition.location;

/**
 * Holds a named place; the constructor and setName reject a null name with NullPointerException,
 * while the other fields accept null.
 */
public class Landmark {

	private String name;

	private String description;

	private QualifiedCoordinates coordinates;

	private AddressInfo addressInfo;

	public Landmark(String name, String description, QualifiedCoordinates coordinates, AddressInfo addressInfo) {
		setName(name);
		this.description = description;
		this.coordinates = coordinates;
		this.addressInfo = addressInfo;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public QualifiedCoordinates getQualifiedCoordinates() {
		return coordinates;
	}

	public AddressInfo getAddressInfo() {
		return addressInfo;
	}

	public void setName(String name) {
		if (name == null) {
			throw new NullPointerException("name");
		}
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setQualifiedCoordinates(QualifiedCoordinates coordinates) {
		this.coordinates = coordinates;
	}

	public void setAddressInfo(AddressInfo addressInfo) {
		this.addressInfo = addressInfo;
	}
}
