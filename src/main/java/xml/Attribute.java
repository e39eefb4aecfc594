package xml;

/**
 * An XML attribute as edited in a document tree: its name, its text value (the one that is
 * saved), the object it was read from and the class it is saved as.
 */
public class Attribute {

	private String name;

	private Class<?> type;

	private boolean required;

	private boolean ref;

	/**
	 * Null until setValue is called, since the constructor sets only name, type and required.
	 */
	private String value;

	private Object objectValue;

	/**
	 * Held apart from value; setting it does not change the text that is saved.
	 */
	private Object defaultValue;

	/**
	 * @param name the attribute name
	 * @param type the class of the attribute value
	 * @param required true if the attribute must be present
	 */
	public Attribute( String name, Class<?> type, boolean required){
		this.name = name;
		this.type = type;
		this.required = required;
	}

	/**
	 * @return the attribute name
	 */
	public String getName(){
		return name;
	}

	/**
	 * Sets whether the attribute refers to another element
	 * @param ref
	 */
	public void isRef( boolean ref){
		this.ref = ref;
	}

	/**
	 * @return the text value of the attribute
	 */
	public String getValue(){
		return value;
	}

	/**
	 * Sets the text value of the attribute, the one written when the document is saved
	 * @param value
	 */
	public void setValue( String value){
		this.value = value;
	}

	/**
	 * Sets the object the value was read from
	 * @param objectValue
	 */
	public void setObjectValue( Object objectValue){
		this.objectValue = objectValue;
	}

	/**
	 * Sets the default value of the attribute
	 * @param defaultValue
	 */
	public void setDefaultValue( Object defaultValue){
		this.defaultValue = defaultValue;
	}

	/**
	 * Sets the class the value is saved as
	 * @param type
	 */
	public void setType( Class<?> type){
		// Replaces the class given to the constructor, which changes the class the value is saved
		// as.
		this.type = type;
	}
}
