package maria.ws;
import it.cnr.isti.giove.aui.ActivatorType;
import it.cnr.isti.giove.aui.ChangePropertyType;
import it.cnr.isti.giove.aui.ChoiceElementType;
import it.cnr.isti.giove.aui.GroupingType;
import it.cnr.isti.giove.aui.InvokeFunctionType;
import it.cnr.isti.giove.aui.RepeaterType;
import it.cnr.isti.giove.aui.SingleChoiceType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import maria.task.ComplexTaskExpression;
import maria.task.PresentationTaskSet;
import maria.task.SimpleTaskExpression;
import maria.task.Simulator;
import maria.task.TaskExpression;
import maria.task.Taskd;

import net.java.dev.wadl._2009._02.Param;
import net.java.dev.wadl._2009._02.Representation;
import org.xmlsoap.schemas.wsdl.TPart;
import uri.xs.Element;

/**
 * Builds abstract-interface elements (groupings, repeaters, single choices, activators) from tasks
 * and the service parameters bound to them; idMap links each created element id to its generation
 * structure.
 */
public class AuiGenerator {

	/**
	 * Returns the element created for the task, or null when the task has no bound parameters or
	 * no choice list can be built; most branches also attach the element to rs.g.
	 */
	private Object createFromParameterBinding(RecursionStruct rs){
		Object toRet = null;
		List<ParameterDescriptor> parameterNodes = searchBindingParameter(rs.t);

		//check if all the parameters associated with the task are input
		//in this case we always construct a grouping element
		boolean allInputs = true;
		for (ParameterDescriptor des:parameterNodes)
			allInputs = allInputs && des.getTaskFunction()==TaskOperationBinding.TaskFunction.Input;

		// A lone input parameter is not treated as a group here; it goes through the
		// single-parameter case so it can still become a pick-from-list selection.
		if (allInputs && parameterNodes.size()>1){
			ParameterDescriptor des = parameterNodes.get(0);
			GroupingType currentGrouping = createDescriptorStructure(des,rs.g);
			String baseName = "data:"+createParameterReferenceName(des);
			// Exact class match, not instanceof, so subclasses of RepeaterType take the data path;
			// inside a repeater the reference is relative to the repeated item alias, e.g. alias
			// "item" and element "price" give "item/price".
			if (currentGrouping.getClass().equals(RepeaterType.class)){
				RepeaterType repeater = (RepeaterType)currentGrouping;
				baseName = repeater.getGenericElementAlias() + "/" + des.getParameterElement().getName();
			}

			RecursionStruct rs2 = new RecursionStruct(rs.t, rs.fatherStruct, currentGrouping, rs.presId);
			// Only the first descriptor is annotated in this branch; the others of an all-input
			// set are not visited here.
			toRet = applyAnnotationsToParameter(rs2, des.getParameterElement(), baseName, des.getTaskFunction()==TaskOperationBinding.TaskFunction.Output, "", des.getGroupingIndex());
			rs2 = null;

			return toRet;
		}

		switch (parameterNodes.size()){
		case 0:
			//model error, maybe log a message. A linter could be useful.
			break;

		case 1:
			//simple interactor, check if it is an interactor on datalist or a data element
			//this detection is performed looking if in the dataflow there is a element bind
			//with pick from list expression with this element as target
			boolean selectionInRepeater = false;
			ParameterDescriptor des = parameterNodes.get(0);
			ServiceNode pickFromListRef = checkPickFromList(rs.t, des);
			// A selection activator is made only for single choice tasks whose parameter is the
			// target of a pick-from-list in the dataflow; otherwise it falls through to a plain
			// interactor.
			if (rs.t.getType() == Taskd.TaskCategory.SingleChoice && pickFromListRef!=null){
				//the interactor creates a selection activator
				ServiceNode cursor = pickFromListRef;
				// Climbs to the enclosing operation; the parent check stops at the root when no
				// operation node exists above.
				while (cursor.getType() != ServiceNode.NodeType.Operation && cursor.getParent()!=null) //the parent check is really useful for very simple ws description (no multiple interface)
					cursor = cursor.getParent();
				// Reaching the root without an operation leaves selectionInRepeater false, so a
				// plain interactor is built instead.
				if (cursor.getParent()!=null){
					List<AuiGenerationStructure> displayGroup = getStructureByServiceNode(cursor);
					if (displayGroup.size()>0){

						//choose the closer element
						AuiGenerationStructure closer = getClosestStruct(displayGroup, rs.fatherStruct);
						
						ActivatorType selectionActivator = new ActivatorType();
						selectionActivator.setId(createId(rs.t.getName(), rs.presId));

						AuiGenerationStructure selectionStruct = createAuiGenerationStructure(selectionActivator, rs.t, closer, AuiGenerationStructure.Type.Activator, des.getParameterElement());
						idMap.put(selectionActivator.getId(), selectionStruct);

						GroupingType gr = (GroupingType)closer.getInterfaceElement();
						// Prefers the first repeater found, so the selection is tied to each
						// repeated item rather than to the whole group.
						RepeaterType rp = searchRepeater(gr);
						if (rp!=null){
							rp.getInteractorExpressGroup().add(selectionActivator);
							toRet = selectionActivator;
							selectionInRepeater = true;
						} else {
							gr.getInteractorExpressGroup().add(selectionActivator);
							toRet = selectionActivator;
							selectionInRepeater =true;
						}
					}
				}
			}

			if (selectionInRepeater==false){
				GroupingType currenGrouping = createDescriptorStructure(des,rs.g);
				String baseName = "data:" + createParameterReferenceName(des);
				RecursionStruct rs2 = new RecursionStruct(rs.t, rs.fatherStruct, currenGrouping, rs.presId);
				if (currenGrouping.getClass().equals(RepeaterType.class)){
					RepeaterType repeater = (RepeaterType)currenGrouping;
					baseName = repeater.getGenericElementAlias() + "/" + des.getParameterElement().getName();
				}

				toRet = applyAnnotationsToParameter(rs2, des.getParameterElement(), baseName, des.getTaskFunction()==TaskOperationBinding.TaskFunction.Output, "", des.getGroupingIndex());
				rs2 = null;
			}
			break;
		default:
			// Several parameters: interaction tasks only support single choice; every other
			// category gets a composition grouping.
			switch (rs.t.getTaskCategory()){
			case Interaction:
				switch(rs.t.getType()){
				case SingleChoice:
					//search choice list
					ParameterDescriptor inputDes = null;
					for (ParameterDescriptor descriptor:parameterNodes){
						// The bound output named "ID" (case-insensitive) is taken as the value the
						// choice selects.
						if (descriptor.getTaskFunction()==TaskOperationBinding.TaskFunction.Output && descriptor.getParameterElement().getName().equalsIgnoreCase("ID")){
							inputDes = descriptor;
							break;
						}
					}
					
					if (inputDes!=null){
						SingleChoiceType single = new SingleChoiceType();
						single.setId(createId(rs.t.getName(), rs.presId));

						//search choice list
						ServiceNode dataList = getDataList(inputDes.getElements());


						// Computed before the null check; with no data list, start is -1 and the
						// single choice is registered with no choice element.
						int start = inputDes.getElements().indexOf(dataList);
						if (dataList!=null){
							//create the choice
							//choice relative
							
							String dataRef = getDataModelReference(inputDes.getFather().getOperation().getParent().getParent(), inputDes.getFather().getOperation());
							StringBuilder buf = new StringBuilder(dataRef);
							for (int i=1;i<=start;i++){
								ServiceNode el = (ServiceNode)inputDes.getElements().get(i);
								buf.append("/");
								buf.append(el.getName());
							}
							single.setDataReference(buf.toString());

							//choice element
							ChoiceElementType choice = new ChoiceElementType();
							choice.setGenericElementAlias(dataList.getDataName());
							// Reuses the buffer for the choice value, which is relative to the
							// list alias: e.g. elements [op, result, items, id] with list at index
							// 2 give value "<alias>/id".
							buf.replace(0, buf.length(), "");
							buf.append(dataList.getDataName());
							for (int i=start+1;i<inputDes.getElements().size();i++){
								ServiceNode el = (ServiceNode)inputDes.getElements().get(i);
								buf.append("/");
								buf.append(el.getName());
							}
							choice.setValue(buf.toString());
							single.getChoiceElement().add(choice);
						}

						idMap.put(single.getId(), createAuiGenerationStructure(single, rs.t, rs.fatherStruct, AuiGenerationStructure.Type.SingleChoice, dataList));
						rs.g.getInteractorExpressGroup().add(single);
						
						toRet = single;
					}
					break;
				default:
					//no other interaction task available
					break;
				}
				break;
			default:
				//the interactor is the composition of multiple sub interactor, a grouping is constructed and the parameters are added recursively.
				GroupingType compositionGrouping = new GroupingType();
				compositionGrouping.setId(createId(rs.t.getName(), rs.presId));

				// The operation of the first descriptor is used for all, as they are expected to
				// share the same father.
				AuiGenerationStructure parStruct = createAuiGenerationStructure(compositionGrouping, rs.t, rs.fatherStruct, AuiGenerationStructure.Type.Grouping, parameterNodes.get(0).getFather().getOperation()); //all the elements should have the same father
				idMap.put(compositionGrouping.getId(), parStruct);

				for (ParameterDescriptor descriptor:parameterNodes){
					GroupingType currenGrouping = createDescriptorStructure(descriptor, compositionGrouping);
					String baseName = "data:" + createParameterReferenceName(descriptor);
					if (currenGrouping.getClass().equals(RepeaterType.class)){
						RepeaterType repeater = (RepeaterType)currenGrouping;
						baseName = repeater.getGenericElementAlias() + "/" + descriptor.getParameterElement().getName();
					}

					// Children are nested under the composition's structure, not the original
					// father, so idMap reflects the grouping hierarchy.
					RecursionStruct rs2 = new RecursionStruct(rs.t, parStruct, currenGrouping, rs.presId);
					applyAnnotationsToParameter(rs2, descriptor.getParameterElement(), baseName, descriptor.getTaskFunction()==TaskOperationBinding.TaskFunction.Output, descriptor.getParameterElement().getName(), descriptor.getGroupingIndex());
					rs2 = null;

				}
				rs.g.getInteractorExpressGroup().add(compositionGrouping);
				toRet = compositionGrouping;
			}
			break;
		}

		
		
		return toRet;
	}
	
	/**
	 * Breadth first one level: the grouping itself, then direct repeaters, then recursion into
	 * plain groupings only (exact class match); returns null when none exists.
	 */
	private RepeaterType searchRepeater(GroupingType gr){
		if (gr.getClass().equals(RepeaterType.class))
			return (RepeaterType)gr;

		for (Object o:gr.getInteractorExpressGroup()){
			if (o.getClass().equals(RepeaterType.class))
				return (RepeaterType)o;
		}

		for (Object o:gr.getInteractorExpressGroup()){
			if (o.getClass().equals(GroupingType.class)){
				GroupingType current = (GroupingType)o;
				RepeaterType currentRepeater = searchRepeater(current);
				if (currentRepeater!=null) return currentRepeater;
			}
		}

		return null;
	}
	/**
	 * Scans from the end so the deepest data list on the path is chosen; null if the path has
	 * none.
	 */
	private ServiceNode getDataList(List<ServiceNode> n){
		for (int i=n.size()-1;i>=0;i--){
			ServiceNode node = n.get(i);

			if (node.isDataList()) return node;
		}
		return null;
	}

	
	/*
	 * This method create the structure of groupings to support the parameter path
	 */
	private GroupingType createDescriptorStructure(ParameterDescriptor des, GroupingType g){
		// Walks the parameter path creating nested groupings once; ids accumulate node names, e.g.
		// "P1_task_result_items", so a second parameter sharing a prefix reuses the existing
		// groupings.
		GroupingType current = g;
		String id = g.getId();

		List<ServiceNode> currentOrder = null;

		//we start from the first element under the operation (the zero element is the operation level, the last is the data element or atomic type)
		for (int i=1;i<des.getElements().size()-1;i++){
			ServiceNode currentNode = (ServiceNode)des.getElements().get(i);
			AnnotationInfo info = new AnnotationInfo("", currentNode);

			id = id + "_" + currentNode.getName();

			//search if element already exists
			GroupingType next = null;
			for (Object o:current.getInteractorExpressGroup()){
				// Slots filled with placeholder objects by setChildGroupPosition are skipped here.
				if (o instanceof GroupingType==false) continue;

				GroupingType element = (GroupingType)o;
				if (element.getId().equals(id)){
					next = element;
					break;
				}
			}

			//if do not exists create it
			if (next==null){
				boolean isList=false;
				if (currentNode.getType()==ServiceNode.NodeType.DataElement){
					Element e = (Element)currentNode.getContent();
					isList = isList(e, null);
				}

				if (isList){
					RepeaterType repeater = new RepeaterType();
					repeater.setId(id);
					annotatedGroupings.add (repeater);

					repeater.setGenericElementAlias(currentNode.getDataName());
					
					String dataListref = "";
					if (current instanceof RepeaterType){
						RepeaterType currentRep = (RepeaterType)current;
						dataListref = currentRep.getGenericElementAlias() + "/" + currentNode.getDataName();
					} else {
						dataListref = createParameterReferenceName(des);
						// Keeps the path up to this node by cutting as many trailing segments as
						// remain below it; e.g. 5 elements at i=2 cut 2 separators.
						int lastIndex = lastIndexOf(dataListref, '/', des.getElements().size() - i - 1);
 						dataListref = dataListref.substring(0, lastIndex);
 					}

					repeater.setDataListReference(dataListref);

					applyAnnotationInfo(repeater, info, currentNode);
					setChildGroupPosition(currentOrder, current, i, des, repeater);
					current = repeater;
				} else {
					GroupingType grouping = new GroupingType();
					grouping.setId(id);

					// Annotations are applied to the parent here, unlike the repeater branch, and
					// the new grouping is positioned within it.
					applyAnnotationInfo(current, info, currentNode);
					setChildGroupPosition(currentOrder, current, i, des, grouping);
					current = grouping;
				}
			} else {
				current = next;
			}

			//keep update on the group order
			if (!currentNode.getName().equals("complex content"))
				currentOrder = info.groupElements;
		}

		// Records where the leaf element falls in the last known order; -1 if it is not listed.
		if (currentOrder!=null)
			des.setGroupingIndex(currentOrder.indexOf(des.getElements().get(des.getElements().size()-1)));

		return current;
	}
	
	//finds the position of the diff-th separator counted from the end of the string
	private int lastIndexOf(String ref, char sep, int diff){
		int count = 0;
		
		for (int i=ref.length()-1;i>=0;i--){
			if (ref.charAt(i)==sep) count++;
			if (count==diff) return i;
		}
		return -1;
	}
	
	/**
	 * Climbs the expression tree until the task's subtree is the right operand of an enabling
	 * operator, then returns the left operand, i.e. what must complete before it; null if none.
	 */
	private TaskExpression getEnablingExpression(Taskd t){
		TaskExpression exp = simulator.getExpression().search(t);
		
		if (exp!=null){
			TaskExpression current = exp;
			TaskExpression enablingExp = null;
			TaskExpression next = null;
			boolean found = false;
			do {
				next = current.getFather();
				// A leaf father leaves current unchanged, but next is non-null so the loop only
				// ends once found or at the root.
				if (next!=null && next.isLeaf()==false){
					ComplexTaskExpression c = (ComplexTaskExpression)next;
					if (c.getRightOperand().equals(current)){
						if (c.getOperator()==Taskd.TemporalOperator.Enabling || c.getOperator()==Taskd.TemporalOperator.EnablingInfo){
							found = true;
							enablingExp = c.getLeftOperand();
						}
					}
					current = next;	
				}
			} while (found == false && next!=null);

			if (found)
				return enablingExp;
		}
		return null;
	}
	
	/*
	 * This function scan the web service call parameter and populate the invoke element
	 * This function is complicated by the presence of multiple type of parameters and different service description data model
	 */
	private void scanWsCallParameters(ServiceNode parList, ServiceNode service, TaskOperationBinding bind, InvokeFunctionType invoke, List<ChangePropertyType> changes){
		// Recursively collects invoke parameters and results; input names go under "/input/",
		// output names under "/output/" of the operation's data model reference.
		for (ServiceNode par:parList.getChildren()) {
			switch (par.getType()){
			case InputParam:
				InvokeFunctionType.Parameter invokeParameter = new InvokeFunctionType.Parameter();
				switch(par.getServiceDefinitionType()){
				case Wadl:
					if (par.getContent() instanceof Param){
						Param part = (Param)par.getContent();
						String partName = part.getName();
						// An unnamed WADL param falls back to the local part of its type name.
						if (partName==null) partName = part.getType().getLocalPart();
						invokeParameter.setName(partName);
						invokeParameter.setDataRef(this.getDataModelReference(service, bind) + "/input/" + partName);
					} else if(par.getContent() instanceof Representation){
						Representation part = (Representation)par.getContent();
						if (part.getElement()!=null){
							invokeParameter.setName(part.getElement().getLocalPart());
							invokeParameter.setDataRef(this.getDataModelReference(service, bind) + "/input/" + part.getElement().getLocalPart());
						} else {
							invokeParameter.setName(par.getDataName());
							invokeParameter.setDataRef(this.getDataModelReference(service, bind) + "/input/" + par.getDataName());
						}
					}

					invoke.getParameter().add(invokeParameter);
					break;

				case Wsdl:
					TPart parameter = (TPart)par.getContent();
					invokeParameter.setName(parameter.getName());
					invokeParameter.setDataRef(this.getDataModelReference(service, bind) + "/input/" + parameter.getName());

					invoke.getParameter().add(invokeParameter);
					break;

				default:
					//TODO:other type
					break;
				}
				break;

			case OutputParam:
				InvokeFunctionType.Result invokeResult = new InvokeFunctionType.Result();
				switch(par.getServiceDefinitionType()){
				case Wadl:
					if (par.getContent() instanceof Param){
						Param part = (Param)par.getContent();
						String partName = part.getName();
						if (partName==null) partName = part.getType().getLocalPart();
						invokeResult.setName(partName);
						invokeResult.setDataRef(this.getDataModelReference(service, bind) + "/output/" + partName);
					} else if(par.getContent() instanceof Representation){
						Representation part = (Representation)par.getContent();
						if (part.getElement()!=null){
							invokeResult.setName(part.getElement().getLocalPart());
							invokeResult.setDataRef(this.getDataModelReference(service, bind) + "/output/" + part.getElement().getLocalPart());
						} else {
							invokeResult.setName(par.getDataName());
							invokeResult.setDataRef(this.getDataModelReference(service, bind) + "/output/" + par.getDataName());
						}
					}

					break;

				case Wsdl:
					TPart result = (TPart)par.getContent();
					invokeResult.setName(result.getName());
					invokeResult.setDataRef(this.getDataModelReference(service, bind) + "/output/" + result.getName());

					break;

				default:
					//TODO:other type
					break;
				}

				// Added even when the definition type is unhandled, in which case the result has
				// no name or data reference.
				invoke.getResult().add(invokeResult);

				for (AnnotationNode an:par.getAnnotations()){
					switch (an.getType()){
					// A semantic relation to another element produces a change property copying
					// this output into that element.
					case SemanticDataTypeRelation:
						if (an.getChildren().isEmpty()==false && ((AnnotationNode)an.getChildren().get(0)).getType()==AnnotationNode.NodeType.Reference){
							ChangePropertyType cp = new ChangePropertyType();
							cp.setDataReference(this.getParameterElementReference((ServiceNode)((AnnotationNode)an.getChildren().get(0)).getUserObject()));
							cp.setDataValue("data:" + invokeResult.getDataRef());
							changes.add(cp);
						}
						break;
					default:
						break;
					}
				}

				ServiceNode next = par;
				//a complex parameter without children is scanned through its resolved type
				if (par.isSimple()==false && par.getChildren().isEmpty()){
					next = ServiceRepository.getServiceRepository().resolveType(par);
					ChangePropertyType cp = new ChangePropertyType();
					cp.setDataValue("data:" + invokeResult.getDataRef());
					
				}
				
				this.scanWsCallParameters(next, service, bind, invoke, changes);
				break;
				
			case DataType:
				this.scanWsCallParameters(par, service, bind, invoke, changes);
				break;

			case DataElement:
				// Data elements refine the most recently added change: its value gains "/name" and
				// its reference may be replaced by the element's own relation target.
				if (changes.isEmpty()==false){
					ChangePropertyType cp = changes.get(changes.size()-1);
					for (AnnotationNode an:par.getAnnotations()){
						switch (an.getType()){
						case SemanticDataTypeRelation:
							if (an.getChildren().isEmpty()==false && ((AnnotationNode)an.getChildren().get(0)).getType()==AnnotationNode.NodeType.Reference){
								cp.setDataReference(this.getParameterElementReference((ServiceNode)((AnnotationNode)an.getChildren().get(0)).getUserObject()));
							}
							break;
						default:
							break;
						}
					}
					
					cp.setDataValue(cp.getDataValue() + "/" + par.getName());
				}
				break;
				
			case ParameterList:
				this.scanWsCallParameters(par, service, bind, invoke, changes);
				break;
				
			default:
				break;
			}

		}
	}
	
	private TaskOperationBinding searchBinding(Taskd task){
		for (TaskOperationBinding bind:bindings)
			if (bind.getTask().equals(task))
				return bind;
		return null;
	}

	private List<ParameterDescriptor> searchBindingParameter(Taskd task){
		List<ParameterDescriptor> toRet = new ArrayList<ParameterDescriptor>();
		for (TaskOperationBinding bind:bindings)
			for (ParameterDescriptor des:bind.getParameterDescriptors())
				if (des.getTask().equals(task))
					toRet.add(des);
		return toRet;
	}

	private List<ParameterDescriptor> searchBindingParameter(Taskd task, TaskOperationBinding.TaskFunction function){
		List<ParameterDescriptor> toRet = new ArrayList<ParameterDescriptor>();
		for (TaskOperationBinding bind:bindings)
			for (ParameterDescriptor des:bind.getParameterDescriptors())
				if (des.getTask().equals(task) && des.getTaskFunction()==function)
					toRet.add(des);
		return toRet;
	}

	private SimpleTaskExpression getSimpleExpression(Taskd t){
		if (simulator!=null){
			for (SimpleTaskExpression s:simulator.getCurrentState().getLeafExpressions())
				if (s.getTask().equals(t)) return s;
			return null;
		}
		return null;
	}

	//marks the tasks of the set and all their ancestors
	private void markGroupingTasks(PresentationTaskSet set){
		// Resets marks from the root first so only the current set and its ancestors stay marked.
		rootTask.resetMark();
		for (Taskd t:set.getTasks()){
			t.mark();
			for (Taskd father = t.getFather(); father!=null; father = father.getFather())
				father.mark();
		}
	}

	private String createId(String name, String presentationId){
		// Spaces and the characters ' , ; : { } ( ) become "_", e.g. name "Pay (card)" in
		// presentation "2" gives "P2_Pay__card_".
		String id = "P" + presentationId + "_" + name.replaceAll("\\s|'|,|;|:|\\{|\\}|\\(|\\)", "_");
		return id;
	}

	//reserves a slot for each ordered element and puts the group in the slot of the element it contains
	private void setChildGroupPosition(List<ServiceNode> currentOrder, GroupingType current, int i, ParameterDescriptor des, GroupingType group){
		// Appends one placeholder per ordered element, then puts the group in the slot of the
		// first ordered element found on the remaining path; the other slots keep placeholders.
		if (currentOrder!=null){
			int index = -1;
			for (int h=0;h<currentOrder.size();h++){
				current.getInteractorExpressGroup().add(new Object());
				ServiceNode n = currentOrder.get(h);
				int j = i;
				while (j<des.getElements().size()-1){
					if (n.equals(des.getElements().get(j))){
						index = h;
						break;
					}
					j++;
				}
			}
			if (index>=0)
				current.getInteractorExpressGroup().set(index, group);
		} else {
			current.getInteractorExpressGroup().add(group);
		}
	}

	private void addToPreconditionTask(PresentationTaskSet set, List<PresentationTaskSet> preconditionSets, List<Taskd> preconditionTask){
		for (Taskd t:set.getTasks()){
			// Only tasks with a non-empty precondition are collected; both lists stay free of
			// duplicates.
			if (t.getPrecondition()!=null && t.getPrecondition().getChildCount()>0){
				if (!preconditionTask.contains(t))
					preconditionTask.add(t);
				if (!preconditionSets.contains(set))
					preconditionSets.add(set);
			}
		}
	}
	
	private Taskd rootTask;
	private Simulator simulator;
	private ArrayList<TaskOperationBinding> bindings;
	private HashMap<String, AuiGenerationStructure> idMap;
	
	private List<GroupingType> annotatedGroupings = new ArrayList<GroupingType>();
	
	private class Pair<L,R> {

		L first;
		R second;

		public Pair(L first, R second) {
			this.first = first;
			this.second = second;
		}
	}
	
	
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

}
