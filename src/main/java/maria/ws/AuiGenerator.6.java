package maria.ws;
import it.cnr.isti.giove.aui.ActivatorType;
import it.cnr.isti.giove.aui.ChoiceElementType;
import it.cnr.isti.giove.aui.DataType;
import it.cnr.isti.giove.aui.ExternalFunctionEnum;
import it.cnr.isti.giove.aui.ExternalFunctionListType;
import it.cnr.isti.giove.aui.ExternalFunctionType;
import it.cnr.isti.giove.aui.GroupingType;
import it.cnr.isti.giove.aui.InterfaceType;
import it.cnr.isti.giove.aui.RepeaterType;
import it.cnr.isti.giove.aui.SingleChoiceType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import maria.task.PresentationTaskSet;
import maria.task.Taskd;

import net.java.dev.wadl._2009._02.Param;
import net.java.dev.wadl._2009._02.Representation;
import org.xmlsoap.schemas.wsdl.TPart;

import uri.xs.ComplexType;
import uri.xs.Element;
import uri.xs.Schema;
import uri.xs.Sequence;

public class AuiGenerator {

    private List<PresentationTaskSet> pts;
    private ArrayList<TaskOperationBinding> bindings;
    private HashMap<String, String> namespaceAlias;

    private List<GroupingType> annotatedGroupings = new ArrayList<GroupingType>();

    Schema dataSchema = null;
    private class RecursionStruct {

        public Taskd t;
        public AuiGenerationStructure fatherStruct;
        public GroupingType g;
        public String presId;

        public RecursionStruct(Taskd t, AuiGenerationStructure fatherStruct, GroupingType g, String presId) {
            this.t = t;
            this.fatherStruct = fatherStruct;
            this.g = g;
            this.presId = presId;
        }
    }
    private int namespaceCount = 0;

    private void applyAnnotationsToParameterChildren(RecursionStruct rs, ServiceNode parChildNode, ServiceNode dataTypeNode, Stack<String> nested, String baseDataReference, boolean output, String fatherSuffix) {

        boolean isList = false;
        String dataType = "";
        String dataName = "";

        // When there is no parameter node, the data type node is read for the name and kind. When
        // both exist, the parameter's own declaration comes first.
        ServiceNode dataSource = (parChildNode == null) ? dataTypeNode : parChildNode;
        ServiceNode resolvedDataType = ServiceRepository.getServiceRepository().resolveType(dataTypeNode);

        String suffix = "";
        switch (dataSource.getType()) {

            case DataElement:
                Element e = (Element) dataSource.getContent();

                if (e.getType() != null) {
                    String[] qualName = e.getType().split(":");
                    if (qualName.length == 1) {
                        dataType = qualName[0];
                    }
                    else {
                        dataType = qualName[1];
                    }
                    dataName = e.getName();
                }
                else if (e.getRef() != null) {
                    String[] split = e.getRef().split(":");
                    if (split.length == 2) {
                        dataName = split[1];
                    }
                    else {
                        dataName = split[0];
                    }
                }
                else {
                    dataName = e.getName();
                }
                // An element given only by name or reference may have no name of its own, so the
                // name is taken from the element its type resolves to.
                if (dataName == null) {
                    Element resolvedElement = (Element) resolvedDataType.getContent();
                    dataName = resolvedElement.getName();
                }
                // Suffixes join the path of element names with "_", so nested elements get
                // distinct ids. For example, "addr" under "user" gives "user_addr", and the id
                // becomes task name + "_user_addr".
                if (fatherSuffix != null) {
                    suffix = fatherSuffix + "_" + dataName;
                }
                else {
                    suffix = dataName;
                }
                Element ref = null;
                if (dataTypeNode.getContent() != null && dataTypeNode.getContent().getClass().equals(Element.class)) {
                    ref = (Element) dataTypeNode.getContent();
                }
                isList = isList(e, ref);
                break;

            case DataType:
                ComplexType c = (ComplexType) dataSource.getContent();
                dataType = c.getName();

                // A complex type has no name of its own in the path, so it takes its father's
                // suffix. At the top level that suffix may be null.
                suffix = fatherSuffix;
                break;

        }
        String id = createId(rs.t.getName() + "_" + suffix, rs.presId);

        String oldBaseDataReference = baseDataReference;

        // For an input list the user picks one element from a single choice and edits it. For an
        // output list a repeater takes the place of the current grouping, so every later child and
        // the closing step below attach to the repeater.
        if (isList) {
            if (!output) {
                GroupingType listGrouping = new GroupingType();
                listGrouping.setId(id + "_list");

                SingleChoiceType listSingleChoice = new SingleChoiceType();
                listSingleChoice.setId(id + "_elements");

                rs.g.getInteractorExpressGroup().add(listGrouping);
                listSingleChoice.setDataReference(baseDataReference);

                ChoiceElementType newEl = new ChoiceElementType();
                // The "_new_" value is the first choice, so the user can add an element alongside
                // the existing ones, which are listed by item/id.
                newEl.setValue("_new_");
                listSingleChoice.getChoiceElement().add(newEl);

                ChoiceElementType genericElement = new ChoiceElementType();
                genericElement.setGenericElementAlias("item");
                genericElement.setValue("item/id");

                listSingleChoice.getChoiceElement().add(genericElement);


            }
            else {
                RepeaterType repeater = new RepeaterType();
                annotatedGroupings.add(repeater);

                repeater.setId(id + "_list");
                rs.g.getInteractorExpressGroup().add(repeater);
                // From here on rs.g points at the repeater, and the cast to RepeaterType near the
                // end of the method depends on that.
                rs.g = repeater;

                repeater.setGenericElementAlias("item");
                // Children of an output list refer to the repeated element by its alias. The old
                // reference is kept so the repeater's list reference can still be built from it.
                baseDataReference = "item";
            }
        }

        // A node with no children is a leaf. It is either a simple type, which becomes an
        // interactor, or a reference to a named type, which is looked up and expanded in place.
        if (resolvedDataType.getChildren().isEmpty()) {

            // Without a namespace the type cannot be looked up, so nothing is generated for this
            // leaf. The list groupings created above stay in place without their closing
            // activators.
            if (resolvedDataType.getNamespace() == null) {
                return;
            }

            if (resolvedDataType.isSimple()) {

                RecursionStruct rs2 = new RecursionStruct(rs.t, rs.fatherStruct, rs.g, rs.presId);
                applyAnnotationsToSimpleType(rs2, dataType, parChildNode, dataSource, true, suffix, baseDataReference + "/" + dataName, output, -1);
                rs2 = null;
            }
            else {

                ServiceRepository repo = ServiceRepository.getServiceRepository();
                ServiceNode namespaceNode = repo.getNamespace(dataTypeNode.getNamespace());
                ServiceNode dataListNode = repo.searchDataTypeList(namespaceNode);
                ServiceNode newDataNode = repo.searchDataType(dataType, dataListNode);

                String completeName = dataListNode.getNamespace() + ":" + dataType;
                // The complete name is namespace plus type, so two types with the same local name
                // in different namespaces are kept apart. A type already on the path is skipped,
                // which stops endless recursion on self-referencing types.
                if (newDataNode != null && !nested.contains(completeName)) {

                    nested.push(completeName);

                    RecursionStruct rs2 = new RecursionStruct(rs.t, rs.fatherStruct, rs.g, rs.presId);
                    // This recursion passes dataTypeNode as the parameter node and the found
                    // definition as the data type, and it keeps the father suffix, so the expanded
                    // type adds no extra step to the generated ids.
                    applyAnnotationsToParameterChildren(rs2, dataTypeNode, newDataNode, nested, baseDataReference, output, fatherSuffix);

                    // nested holds the data types on the current recursion path, so a type is not expanded twice in it
                    nested.pop();
                }
            }
        } else {

            //Trattare il content del data Node come gruppo.
            GroupingType g2 = new GroupingType();
            g2.setId(id);
            rs.g.getInteractorExpressGroup().add(g2);

            if (parChildNode != null) {
                AnnotationInfo parameterChildInfo = new AnnotationInfo("", parChildNode);
                AnnotationInfo dataTypeInfo = new AnnotationInfo("", dataTypeNode);

                // Annotations on the parameter take priority over those on its data type. The data
                // type's annotations are used only when the parameter has none.
                if (parameterChildInfo.filled) {
                    applyAnnotationInfo(g2, parameterChildInfo, parChildNode);
                }
                else {
                    if (dataTypeInfo.filled) {
                        applyAnnotationInfo(g2, dataTypeInfo, dataTypeNode);
                    }
                }
            }
            else {

                AnnotationInfo dataTypeInfo = new AnnotationInfo("", dataTypeNode);
                if (dataTypeInfo.filled) {
                    applyAnnotationInfo(g2, dataTypeInfo, dataTypeNode);
                }
            }

            for (int i = 0; i < resolvedDataType.getChildren().size(); i++) {

                ServiceNode data = resolvedDataType.getChildren().get(i);

                ServiceNode par = null;

                if (parChildNode != null) {
                    // Parameter children are matched to data type children by position. Extra data
                    // type children get a null parameter node and fall back to their own node.
                    if (i < parChildNode.getChildren().size()) {
                        par = parChildNode.getChildren().get(i);
                    }
                }

                String currentRef = baseDataReference;

                // Only a named, non-list element adds its own name as a path step before its
                // children; a list keeps the reference it had, since the repeater already moved it
                // to "item". With base "" and name "order", children get "order"; with base "req",
                // they get "req/order".
                if (dataSource.getType() == ServiceNode.NodeType.DataElement && !isList) {
                    currentRef = (currentRef.equals("")) ? dataName : currentRef + "/" + dataName;
                }

                RecursionStruct rs2 = new RecursionStruct(rs.t, rs.fatherStruct, g2, rs.presId);
                applyAnnotationsToParameterChildren(rs2, par, data, nested, currentRef, output, suffix);
                rs2 = null;
            }

        }
        if (isList) {
            if (!output) {
                ActivatorType save = new ActivatorType();
                ActivatorType remove = new ActivatorType();
                save.setId(id + "_save");
                remove.setId(id + "_remove");

                rs.g.getInteractorExpressGroup().add(save);
                rs.g.getInteractorExpressGroup().add(remove);
            }
            else {
                // This cast holds because rs.g was set to the repeater earlier in this same call
                // when output is true. For example, base "res" and name "items" give the list
                // reference "res/items".
                RepeaterType r = (RepeaterType) rs.g;
                r.setDataListReference(oldBaseDataReference + "/" + dataName);
            }

        }

    }

    private void overrideAnnotations(AnnotationInfo subType, AnnotationInfo base) {
        subType.suggestion = null;
    }

    private void applyAnnotationInfo(GroupingType g, AnnotationInfo info, ServiceNode parameterNode) {

        if (info.filled) {
            addAnnotationLogEntry(g.getId(), parameterNode);

            annotatedGroupings.add(g);
        }
    }

    private Object applyAnnotationsToSimpleType(RecursionStruct rs, String partLocalType, ServiceNode parameterNode, ServiceNode dataTypeNode, boolean isChild, String childName, String baseDataReference, boolean output, int pos) {
        Object toRet = null;
        AnnotationInfo dataInfo = null;
        if (parameterNode != null) {
            AnnotationInfo info = new AnnotationInfo(partLocalType, parameterNode);
            dataInfo = new AnnotationInfo(partLocalType, dataTypeNode);
            overrideAnnotations(info, dataInfo);

            RecursionStruct rs2 = new RecursionStruct(rs.t, rs.fatherStruct, rs.g, rs.presId);
            toRet = applyAnnotationInfo(rs2, isChild, childName, dataInfo, parameterNode, baseDataReference, output, pos);
            rs2 = null;

        }
        else {

            dataInfo = new AnnotationInfo(partLocalType, dataTypeNode);

            RecursionStruct rs2 = new RecursionStruct(rs.t, rs.fatherStruct, rs.g, rs.presId);
            toRet = applyAnnotationInfo(rs2, isChild, childName, dataInfo, dataTypeNode, baseDataReference, output, pos);
            rs2 = null;
        }

        return toRet;
    }

    private String loadDataTypeDefinition(Schema dataList, String namespace, String dataType, List<String> alreadyDefined) {
        String completeName = null;
        // Built-in schema types are not copied. They are returned with the "xs:" prefix as they
        // are.
        if (namespace.equals("http://www.w3.org/2001/XMLSchema")) {
            return "xs:" + dataType;

        }
        // Each namespace is given a short alias, "ns0", "ns1" and so on, in the order it is first
        // seen. The same namespace keeps the same alias for the whole generator, so names stay
        // stable across calls.
        if (!namespaceAlias.containsKey(namespace)) {
            namespaceAlias.put(namespace, "ns" + (namespaceCount++));
        }
        // For example, namespace alias "ns2" and type "Address" give "ns2_Address". This is the
        // name the copy carries in the shared schema.
        completeName = namespaceAlias.get(namespace) + "_" + dataType;

        // Each type is copied only once. Returning early also ends the recursion through
        // adjustDataTypeNames when types refer to each other.
        if (alreadyDefined.contains(completeName)) {
            return completeName;
        }

        //Ricerco dataType

        ServiceRepository repo = ServiceRepository.getServiceRepository();
        ServiceNode namespaceNode = repo.getNamespace(namespace);
        ServiceNode dataListNode = repo.searchDataTypeList(namespaceNode);

        ServiceNode dataNode = repo.searchDataType(dataType, dataListNode);

        if (dataNode != null) {

            switch (dataNode.getType()) {
                case DataElement:
                    // The node is deep-cloned, so renaming the copy and its nested references
                    // leaves the repository's definition unchanged.
                    ServiceNode deepCopyNode = (ServiceNode) dataNode.clone(true);
                    Element newElement = (Element) deepCopyNode.getContent();

                    dataList.getSimpleTypeOrComplexTypeOrElement().add(newElement);
                    newElement.setName(completeName);
                    // The name is recorded before the nested references are adjusted, so a
                    // reference back to this type finds it already defined.
                    alreadyDefined.add(completeName);

                    if (newElement.getComplexType() != null) {
                        // A placeholder name "complex content" on an anonymous inner type is
                        // cleared, so the type stays anonymous in the copy.
                        if ("complex content".equals(newElement.getComplexType().getName())) {
                            newElement.getComplexType().setName(null);
                        }
                    }
                    adjustDataTypeNames(deepCopyNode, dataList, alreadyDefined);
                    break;

                case DataType:
                    deepCopyNode = (ServiceNode) dataNode.clone(true);
                    ComplexType newElement2 = (ComplexType) deepCopyNode.getContent();

                    dataList.getSimpleTypeOrComplexTypeOrElement().add(newElement2);
                    newElement2.setName(completeName);
                    alreadyDefined.add(completeName);

                    adjustDataTypeNames(deepCopyNode, dataList, alreadyDefined);
                    break;
            }
        }
        return completeName;
    }

    /**
     * Only leaf elements carry type or ref attributes to rewrite. Inner nodes are walked, and each
     * leaf is pointed at the aliased copy of its type, which is loaded on demand.
     */
    private void adjustDataTypeNames(ServiceNode deepCopyNode, Schema dataList, List<String> alreadyDefined) {

        if (deepCopyNode.getChildren().isEmpty()) {
            switch (deepCopyNode.getType()) {
                case DataElement:
                    Element e = (Element) deepCopyNode.getContent();
                    if (e.getType() != null) {
                        String[] split = e.getType().split(":");
                        String dataName = "";
                        if (split.length == 2) {
                            dataName = split[1];
                        }
                        else {
                            dataName = split[0];
                        }

                        e.setType(loadDataTypeDefinition(dataList, deepCopyNode.getNamespace(), dataName, alreadyDefined));
                    }
                    if (e.getRef() != null) {
                        String[] split = e.getRef().split(":");
                        String dataName = "";
                        if (split.length == 2) {
                            dataName = split[1];
                        }
                        else {
                            dataName = split[0];
                        }

                        String namespace = deepCopyNode.getNamespace();
                        // For a ref that resolves into the XML Schema namespace, the parent's
                        // namespace is used to look up the referenced element.
                        if ("http://www.w3.org/2001/XMLSchema".equals(deepCopyNode.getDataNamespace())) {
                            namespace = deepCopyNode.getParent().getNamespace();
                        }
                        // The ref becomes a local element with the same name whose type is the
                        // aliased copy. This is needed because the copied schema holds renamed
                        // definitions, not the original global elements.
                        e.setName(e.getRef());
                        e.setRef(null);
                        e.setType(loadDataTypeDefinition(dataList, namespace, dataName, alreadyDefined));
                    }
                    break;
            }
        }
        else {
            for (ServiceNode child : deepCopyNode.getChildren()) {
                adjustDataTypeNames(child, dataList, alreadyDefined);
            }
        }
    }

    private void createExternalFunctionParameters(ServiceNode n, ExternalFunctionType ext, Element inputDataElement, Element outputDataElement, Schema schema, List<String> alreadyDefined) {
        switch (n.getType()) {
            case OutputParam:
                ExternalFunctionType.Output o = new ExternalFunctionType.Output();

                String partElementOrType = null;
                String partName = null;
                switch (n.getServiceDefinitionType()) {
                    case Wsdl:
                        TPart part = (TPart) n.getContent();
                        o.setName(part.getName());
                        partName = part.getName();
                        if (part.getType() != null) {
                            partElementOrType = part.getType().getLocalPart();

                        }
                        else {
                            partElementOrType = part.getElement().getLocalPart();
                        }
                        break;
                    case Wadl:
                        if (n.getContent() instanceof Param) {
                            Param part2 = (Param) n.getContent();
                            o.setName(part2.getName());
                            partName = part2.getName();
                            partElementOrType = part2.getType().getLocalPart();


                        }

                        else {
                            if (n.getContent() instanceof Representation) {
                                Representation part2 = (Representation) n.getContent();
                                if (part2.getElement() != null) {
                                    o.setName(part2.getElement().getLocalPart());
                                    partName = o.getName();
                                    partElementOrType = part2.getElement().getLocalPart();


                                }
                                else {
                                    // A representation without an element has no part name, so the
                                    // output is named "result" and typed by the node's data name.
                                    o.setName("result");
                                    partName = o.getName();
                                    partElementOrType = n.getDataName();
                                }
                            }
                        }

                        break;



                }

                String namespace = n.getNamespace();
                // Simple parameters take their type from XML Schema, so the type is emitted as
                // "xs:..." and not copied.
                if (n.isSimple()) {
                    namespace = "http://www.w3.org/2001/XMLSchema";
                }

                String dataName = loadDataTypeDefinition(schema, namespace, partElementOrType, alreadyDefined);

                o.setType(dataName);
                ext.getOutput().add(o);

                Element dataModelElement = new Element();
                dataModelElement.setName(partName);
                dataModelElement.setType(dataName);

                // Each output is also recorded under the "output" element of the call's data
                // model, with the same name and type as the function output.
                outputDataElement.getComplexType().getSequence().getElementOrGroupOrChoice().add(dataModelElement);

                break;
            case ParameterList:
                for (ServiceNode n2 : n.getChildren()) {
                    createExternalFunctionParameters(n2, ext, inputDataElement, outputDataElement, schema, alreadyDefined);
                }
                break;
            case InputParam:
                ExternalFunctionType.Input i = new ExternalFunctionType.Input();

                partElementOrType = null;
                partName = null;
                switch (n.getServiceDefinitionType()) {
                    case Wsdl:
                        TPart part = (TPart) n.getContent();
                        i.setName(part.getName());
                        partName = part.getName();
                        if (part.getType() != null) {
                            partElementOrType = part.getType().getLocalPart();

                        }
                        else {
                            partElementOrType = part.getElement().getLocalPart();
                        }
                        break;
                    case Wadl:
                        if (n.getContent() instanceof Param) {
                            Param part2 = (Param) n.getContent();
                            i.setName(part2.getName());
                            partName = part2.getName();
                            partElementOrType = part2.getType().getLocalPart();


                        }
                        else {
                            if (n.getContent() instanceof Representation) {
                                Representation part2 = (Representation) n.getContent();
                                i.setName(part2.getElement().getLocalPart());
                                partName = part2.getElement().getLocalPart();
                                partElementOrType = part2.getElement().getLocalPart();
                            }
                        }

                        break;



                }
                namespace = n.getNamespace();
                if (n.isSimple()) {
                    namespace = "http://www.w3.org/2001/XMLSchema";
                }

                dataName = loadDataTypeDefinition(schema, namespace, partElementOrType, alreadyDefined);

                i.setType(dataName);
                ext.getInput().add(i);

                dataModelElement = new Element();
                dataModelElement.setName(partName);
                dataModelElement.setType(dataName);

                inputDataElement.getComplexType().getSequence().getElementOrGroupOrChoice().add(dataModelElement);
                break;
            default:
                break;



        }

    }

    /**
     * Gathers every external type into one schema inside the interface data. It reuses an existing
     * data block or schema if one is there, and otherwise creates it.
     */
    private void createExternalFunctions(InterfaceType toRet) {

        //Carico tutti i data type esterni in uno schema dentro un any
        if (toRet.getData() == null) {
            dataSchema = new Schema();

            DataType data = new DataType();
            toRet.setData(data);
            data.setAny(dataSchema);
        }
        else {
            dataSchema = (Schema) toRet.getData().getAny();
            if (dataSchema == null) {
                dataSchema = new Schema();
                toRet.getData().setAny(dataSchema);
            }
        }

        ExternalFunctionListType extList = new ExternalFunctionListType();
        toRet.getExternalFunctions().add(extList);
        List<String> alreadyDefined = new ArrayList<String>();
        for (TaskOperationBinding b : bindings) {

            ExternalFunctionType ext = new ExternalFunctionType();
            ext.setType(ExternalFunctionEnum.WEB_SERVICE);
            ServiceNode service = b.getOperation().getParent().getParent();


            ext.setName(getOperationReference(service, b));
            ext.setNamespace(service.getDataNamespace());

            // The service namespace is given an alias here because getDataModelReference reads it.
            // Without it the reference would start with "null".
            if (!namespaceAlias.containsKey(service.getNamespace())) {
                namespaceAlias.put(service.getNamespace(), "ns" + (namespaceCount++));
            }
            switch (b.getOperation().getServiceDefinitionType()) {
                case Wsdl:
                    ext.setReference(ServiceRepository.getServiceRepository().createPath(service.getParent(), b.getOperation(), "/"));
                    break;
                case Wadl:
                    String baseResource = b.getOperation().getParent().getParent().getName();
                    String currResource = b.getOperation().getParent().getName();

                    if (currResource.startsWith("/") && baseResource.endsWith("/")) {
                        currResource = currResource.substring(1);
                    }
                    ext.setReference(baseResource + currResource);
                    break;
            }

            ComplexType callData = new ComplexType();

            //creo il riferimento nel dataschema

            String dataName = getDataModelReference(service, b);
            // Operations that map to the same data model name produce one data type and one
            // external function. Later bindings to the same name are skipped entirely.
            if (!alreadyDefined.contains(dataName)) {
                alreadyDefined.add(dataName);

                dataSchema.getSimpleTypeOrComplexTypeOrElement().add(callData);
                callData.setName(getDataModelReference(service, b));

                Sequence seq = new Sequence();
                // Each call holds exactly one input and one output element. The parameters fill
                // their inner sequences.
                seq.setMinOccurs("1");
                seq.setMaxOccurs("1");
                callData.setSequence(seq);

                Element inputDataElement = new Element();
                Element outputDataElement = new Element();

                inputDataElement.setName("input");
                outputDataElement.setName("output");

                seq.getElementOrGroupOrChoice().add(inputDataElement);
                seq.getElementOrGroupOrChoice().add(outputDataElement);

                inputDataElement.setComplexType(new ComplexType());
                outputDataElement.setComplexType(new ComplexType());

                inputDataElement.getComplexType().setSequence(new Sequence());
                outputDataElement.getComplexType().setSequence(new Sequence());

                for (ServiceNode n : b.getOperation().getChildren()) {

                    createExternalFunctionParameters(n, ext, inputDataElement, outputDataElement, dataSchema, alreadyDefined);

                }
                extList.getFunction().add(ext);
            }

        }

    }

    /**
     * The presentation id comes from the first task name, with spaces turned into "_". If another
     * set starts with the same task, the second task is used when this set has one. An empty set
     * uses its own id.
     */
    private String createPresentationId(PresentationTaskSet set) {
        String presentationName = "";
        if (!set.getTasks().isEmpty()) {
            presentationName = set.getTask(0).getName().replace(" ", "_") + "_presentation";

            //Check on doublon--> if there is, after the first task id, we get the second if any.

            for (PresentationTaskSet _p : pts) {
                if (!_p.equals(set) && !_p.getTask().isEmpty()) {
                    String pName = _p.getTask(0).getName().replace(" ", "_") + "_presentation";
                    if (pName.equals(presentationName) && set.getTask().size() > 1) {
                        presentationName = set.getTask(1).getName().replace(" ", "_") + "_presentation";
                        return presentationName;
                    }
                }

            }
            return presentationName;
        }
        else {
            presentationName = "Presentation_" + set.getId();
            return presentationName;
        }
    }

    private String getDataModelReference(ServiceNode service, TaskOperationBinding b) {
        int index = service.getDataNamespace().lastIndexOf("/");
        // Dots and question marks, along with the letters right after them, are removed. For
        // example, "Weather.svc?wsdl" becomes "Weather".
        String serviceName = service.toString().replaceAll("(\\?|\\.)[a-zA-Z]*", "");
        // When the data namespace has a "/" after its first character, the last path segment is
        // used in place of the service's own text.
        if (index > 0) {
            serviceName = service.getDataNamespace().substring(index + 1).replaceAll("(\\?|\\.)[a-zA-Z]*", "");
        }
        // The result is alias_service_parent_operation, for example
        // "ns0_Weather_port_getForecast". It must match between the schema type name and the
        // function references.
        return namespaceAlias.get(service.getNamespace()) + "_" + serviceName + "_" + b.getOperation().getParent() + "_" + b.getOperation();
    }

    private String getDataModelReference(ServiceNode service, ServiceNode operation) {
        int index = service.getDataNamespace().lastIndexOf("/");
        String serviceName = service.toString().replaceAll("(\\?|\\.)[a-zA-Z]*", "");
        if (index > 0) {
            serviceName = service.getDataNamespace().substring(index + 1).replaceAll("(\\?|\\.)[a-zA-Z]*", "");
        }
        return namespaceAlias.get(service.getNamespace()) + "_" + serviceName + "_" + operation.getParent().getLabel() + "_" + operation.toString();
    }
}
