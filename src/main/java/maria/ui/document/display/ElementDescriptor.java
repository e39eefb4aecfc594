package maria.ui.document.display;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes one schema element: its class, its inner elements and its attributes.
 */
public class ElementDescriptor {
	
	private Class<?> clazz;
	
	private List<InnerElementDescriptor> children;
	
	private List<AttributeDescriptor> attributes;
	
	
	/**
	 * 
	 * @param clazz
	 */
	public ElementDescriptor( Class<?> clazz) {
		this.clazz = clazz;
		children = new ArrayList<InnerElementDescriptor>();
		attributes = new ArrayList<AttributeDescriptor>();
	}
	
	/**
	 * The main class associated to this element in the schema
	 * @return the main class;
	 */
	public Class<?> getElementClass(){
		return clazz;
	}
	
	/**
	 * Add a child (and/or reference) descriptor
	 * @param des
	 */
	public void addInnerElementDescriptor( InnerElementDescriptor des){
		children.add( des);
	}
	
	/**
	 * Remove a child (and/or reference)
	 * @param des
	 */
	public void removeInnerElementDescriptor( InnerElementDescriptor des) {
		children.remove( des);
	}
	
	/**
	 * Retrieve all children descriptors
	 * @return
	 */
	public List<InnerElementDescriptor> getChildElements(){
		// Returns the live list, so changes made by callers alter this descriptor.
		return children;
	}
	
	/**
	 * Add an attribute
	 * @param des
	 */
	public void addAttributeDescriptor( AttributeDescriptor des) {
		attributes.add( des);
	}
	
	/**
	 * remove and attribute
	 * @param des
	 */
	public void removeAttributeDescriptor( AttributeDescriptor des) {
		attributes.remove( des);
	}
	
	/**
	 * Retrieve all the attributes defined for this element
	 * @return
	 */
	public List<AttributeDescriptor> getAttributes(){
		return attributes;
	}

	/**
	 * To set another {@link ElementDescriptor} as base class for this element. 
	 * <br>The new base class MUST BE an based class for this element, this is 
	 * NOT VERIFIED by this method. 
	 * @param base
	 */
	public void setBaseElement( ElementDescriptor base){
		// Copies the base's current children and attributes into this element's lists, so
		// descriptors added to the base afterwards are not seen here, and calling it twice adds
		// the same entries twice.
		children.addAll( base.children);
		attributes.addAll( base.attributes);
	}
	
	/**
	 * Returns an {@link AttributeDescriptor} with the given name
	 * @param name
	 * @return the AttributeDescriptor, null if the attribute has not been found
	 */
	public AttributeDescriptor getAttributeByName( String name){
		for( AttributeDescriptor des : attributes){
			// A null name throws NullPointerException here, unlike getInnerElement, which returns
			// null for null arguments.
			if( name.equals( des.getName()))
				return des;
		}
		return null;
	}
	
	/**
	 * Retrieves an inner element whose name is equals to name and whose class is assignable from
	 * elClass. 
	 * <br>This method is useful during "export from display document to gestural UI" to retrieve 
	 * inner elements (which have the same class of those actually present in the gestural file)
	 * 
	 * @param elClass
	 * @param name
	 * @return the matching inner element, null if none has been found
	 */
	public InnerElementDescriptor getInnerElement( Class<?> elClass, String name){
		if( elClass == null || name == null)
				return null;
				
		for( InnerElementDescriptor inDes : children){
			for( int i=0; i<inDes.getElementDescriptors().size(); i++){
				ElementDescriptor d = inDes.getElementDescriptors().get( i);
				if( d != null && d.getElementClass() != null){
					// names and the element descriptors are parallel lists, so index i of one must
					// match index i of the other; a shorter names list throws
					// IndexOutOfBoundsException here.
					String elName = inDes.getNames().get( i);
					// Matches when elClass is the descriptor's class or a subclass of it, so a
					// subclass instance finds the inner element declared for its base type.
					if( d.getElementClass().isAssignableFrom( elClass)){
						if( name.equals( elName))
							return inDes;
					}
				}
			}
		}
		 
		return null;
	}
	
	@Override
	/**
	 * Returns the String representation of this object: the simple name (without package) of the
	 * class itself, with camel case words split by spaces and "Type" removed.
	 * <br> Subclass this class to get a more suitable name for the element of the interface
	 */
	public String toString(){
		// The regex inserts a space between a lowercase and an uppercase letter, then drops
		// "Type": for example "ButtonGroupType" becomes "Button Group " with a trailing space.
		return clazz.getSimpleName().replaceAll( "(\\p{Ll})(\\p{Lu})","$1 $2").replace( "Type", "");  
	}
	
}
