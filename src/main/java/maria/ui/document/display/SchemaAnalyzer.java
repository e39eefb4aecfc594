package maria.ui.document.display;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlValue;

import uri.xs.Schema;

/**
 * Builds, by reflection over the classes of a JAXB package, the {@link ElementDescriptor}s
 * of its elements, with their {@link InnerElementDescriptor}s and {@link AttributeDescriptor}s.
 * <br>Each package is analysed once; class names are unique across the packages, so the
 * descriptors are kept by class name.
 */
public class SchemaAnalyzer {

	/**
	 * Created lazily inside the synchronized getter.
	 */
	private static SchemaAnalyzer schemaAnalyzer = null;

	/**
	 * Keyed by full class name and shared by all packages. The String and BigInteger entries let
	 * inner elements of those types be kept.
	 */
	private Map<String, ElementDescriptor> descriptors = new HashMap<String, ElementDescriptor>();

	private Set<String> analyzedPackages = new HashSet<String>();

	private SchemaAnalyzer(){
		// text and integer elements carry their value directly and have no inner structure
		descriptors.put( String.class.getName(), new ElementDescriptor( String.class));
		descriptors.put( BigInteger.class.getName(), new ElementDescriptor( BigInteger.class));
	}

	/**
	 * @return the only SchemaAnalyzer
	 */
	public static synchronized SchemaAnalyzer getSchemaAnalyzer(){
		if( schemaAnalyzer == null)
			schemaAnalyzer = new SchemaAnalyzer();
		return schemaAnalyzer;
	}

	/**
	 * Builds the descriptors of the classes created by the ObjectFactory of the given package.
	 * A package already analysed is left as it is.
	 * @param packageName the JAXB package
	 * @throws ClassNotFoundException if the package has no ObjectFactory
	 */
	public synchronized void analyzeSchema( String packageName) throws ClassNotFoundException{
		// The package is marked before the work starts, so the nested call for uri.xs from
		// addInnerElement never runs twice.
		if( !analyzedPackages.add( packageName))
			return;

		List<Class<?>> classes = new ArrayList<Class<?>>();
		// Only create methods whose return type lies in the package are kept. JAXBElement factory
		// methods are therefore left out.
		for( Method m : Class.forName( packageName + ".ObjectFactory").getMethods()){
			Class<?> clazz = m.getReturnType();
			if( m.getName().startsWith( "create") && clazz.getName().startsWith( packageName + ".")
					&& !classes.contains( clazz)){
				classes.add( clazz);
				descriptors.put( clazz.getName(), new ElementDescriptor( clazz));
			}
		}
		// Base classes first: setBaseElement copies what the base holds when it is called.
		classes.sort( Comparator.comparingInt( SchemaAnalyzer::depth));
		for( Class<?> clazz : classes){
			ElementDescriptor des = descriptors.get( clazz.getName());
			// A superclass with no descriptor, such as Object, contributes nothing.
			ElementDescriptor base = descriptors.get( clazz.getSuperclass().getName());
			if( base != null)
				des.setBaseElement( base);
			for( Field f : clazz.getDeclaredFields()){
				// Static, transient and any-attribute fields are not shown.
				if( Modifier.isStatic( f.getModifiers()) || f.isAnnotationPresent( XmlTransient.class)
						|| f.isAnnotationPresent( XmlAnyAttribute.class))
					continue;
				// XmlValue fields are treated as attributes, so the element's text is edited like
				// an attribute.
				if( f.isAnnotationPresent( XmlAttribute.class) || f.isAnnotationPresent( XmlValue.class))
					addAttribute( des, f);
				else
					addInnerElement( des, f);
			}
		}
	}

	/**
	 * Returns the descriptor of a class
	 * @param className the full name of the class
	 * @param docType the type of the document the class belongs to
	 * @return the descriptor, null if the class has not been analysed
	 */
	public synchronized ElementDescriptor getElementDescriptor( String className, DisplayDocumentTypeEnum docType){
		// The lookup uses the class name alone, since class names are unique across packages.
		return descriptors.get( className);
	}

	private void addAttribute( ElementDescriptor des, Field f){
		Method get = getAccessor( f);
		// The setter's parameter must be exactly the field type.
		Method set = accessor( f, "set", f.getType());
		// attributes without a setter (lists) cannot be written back
		if( get != null && set != null)
			des.addAttributeDescriptor( new AttributeDescriptor( f.getName(), f.getType(), get, set));
	}

	private void addInnerElement( ElementDescriptor des, Field f) throws ClassNotFoundException{
		Method get = getAccessor( f);
		// A field with no getter is skipped.
		if( get == null)
			return;
		boolean isList = List.class.isAssignableFrom( f.getType());
		InnerElementDescriptor inDes = new InnerElementDescriptor( isList);
		inDes.setGetMethod( get);
		// List fields get no setter method.
		if( !isList)
			inDes.setSetMethod( accessor( f, "set", f.getType()));

		Class<?> type = f.getType();
		if( isList){
			// A wildcard or type variable falls back to Object, which has no descriptor unless an
			// annotation names the types.
			Type item = ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
			type = item instanceof Class ? (Class<?>) item : Object.class;
		}
		XmlElement element = f.getAnnotation( XmlElement.class);
		XmlElementRef ref = f.getAnnotation( XmlElementRef.class);
		if( f.isAnnotationPresent( XmlElements.class)){
			for( XmlElement e : f.getAnnotation( XmlElements.class).value())
				addElement( inDes, e.name(), e.type() == XmlElement.DEFAULT.class ? type : e.type());
		} else if( f.isAnnotationPresent( XmlElementRefs.class)){
			for( XmlElementRef r : f.getAnnotation( XmlElementRefs.class).value())
				addReference( inDes, r, type);
		} else if( ref != null){
			addReference( inDes, ref, type);
		} else if( f.isAnnotationPresent( XmlAnyElement.class)){
			// the wildcard of the data element holds an XML Schema
			analyzeSchema( Schema.class.getPackage().getName());
			// Always shown under the name "schema".
			addElement( inDes, "schema", Schema.class);
		} else if( element == null){
			addElement( inDes, f.getName(), type);
		} else {
			// "##default" is how JAXB marks a name that was not given.
			addElement( inDes, element.name().equals( "##default") ? f.getName() : element.name(),
					element.type() == XmlElement.DEFAULT.class ? type : element.type());
		}
		// An inner element with no known class is dropped, so createNode never sees an empty list
		// of names.
		if( !inDes.getNames().isEmpty())
			des.addInnerElementDescriptor( inDes);
	}

	private void addReference( InnerElementDescriptor inDes, XmlElementRef ref, Class<?> type){
		Class<?> clazz = ref.type() == XmlElementRef.DEFAULT.class ? type : ref.type();
		String name = ref.name();
		// A reference with no name takes the XmlRootElement name of its class. Without that
		// annotation it stays "##default".
		if( name.equals( "##default") && clazz.isAnnotationPresent( XmlRootElement.class))
			name = clazz.getAnnotation( XmlRootElement.class).name();
		addElement( inDes, name, clazz);
	}

	/**
	 * Adds a name and its descriptor to an inner element; classes without a descriptor (JAXBElement,
	 * enumerations, other simple types) are left out, so names and descriptors stay parallel.
	 */
	private void addElement( InnerElementDescriptor inDes, String name, Class<?> clazz){
		ElementDescriptor el = descriptors.get( clazz.getName());
		if( el != null){
			inDes.addName( name);
			inDes.addElementDescriptor( el);
		}
	}

	private static Method getAccessor( Field f){
		Method m = accessor( f, "get");
		// Boolean properties use "is" instead of "get".
		return m != null ? m : accessor( f, "is");
	}

	/**
	 * Finds the accessor of a field; a leading underscore (keywords such as _if) is not part of
	 * the property name.
	 */
	private static Method accessor( Field f, String prefix, Class<?>... parameters){
		// For example, field "_if" looks for getIf and setIf, and field "name" looks for getName.
		String property = f.getName().startsWith( "_") ? f.getName().substring( 1) : f.getName();
		try {
			return f.getDeclaringClass().getMethod( prefix + Character.toUpperCase( property.charAt( 0))
					+ property.substring( 1), parameters);
		} catch( NoSuchMethodException ex) {
			// Returns null when there is no accessor, and the callers then skip the field.
			return null;
		}
	}

	/**
	 * Base classes get smaller numbers: a direct subclass of Object is 1, its subclass is 2.
	 */
	private static int depth( Class<?> clazz){
		int depth = 0;
		for( Class<?> c = clazz.getSuperclass(); c != null; c = c.getSuperclass())
			depth++;
		return depth;
	}
}
