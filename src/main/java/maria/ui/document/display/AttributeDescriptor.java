package maria.ui.document.display;

import java.lang.reflect.Method;

/**
 * Describes one attribute of a schema element: its name, its class and its accessors.
 */
public class AttributeDescriptor {

	private String name;

	private Class<?> clazz;

	/**
	 * Calling a java.lang.reflect.Method needs an instance of the element class. Exceptions thrown
	 * by the accessor arrive wrapped in InvocationTargetException.
	 */
	private Method getAccessor;

	private Method setAccessor;

	/**
	 * @param name the attribute name, the name of the property in the element class
	 * @param clazz the class of the attribute value
	 * @param getAccessor the method reading the attribute
	 * @param setAccessor the method writing the attribute
	 */
	public AttributeDescriptor( String name, Class<?> clazz, Method getAccessor, Method setAccessor){
		// The values are stored as given, with no check that the accessors match the class.
		this.name = name;
		this.clazz = clazz;
		this.getAccessor = getAccessor;
		this.setAccessor = setAccessor;
	}

	/**
	 * @return the attribute name
	 */
	public String getName(){
		return name;
	}

	/**
	 * @return the class of the attribute value
	 */
	public Class<?> getAttributeClass(){
		return clazz;
	}

	/**
	 * The method to get the attribute value
	 * @return
	 */
	public Method getGetMethod(){
		return getAccessor;
	}

	/**
	 * The method to set the attribute value
	 * @return
	 */
	public Method getSetMethod(){
		return setAccessor;
	}
}
