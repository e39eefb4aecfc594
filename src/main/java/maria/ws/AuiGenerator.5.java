package maria.ws;

import it.cnr.isti.giove.aui.ActivationEventType;
import it.cnr.isti.giove.aui.ActivationHandlerType;
import it.cnr.isti.giove.aui.ActivatorType;
import it.cnr.isti.giove.aui.BoolOperatorValueType;
import it.cnr.isti.giove.aui.ChangePropertyType;
import it.cnr.isti.giove.aui.GroupingType;
import it.cnr.isti.giove.aui.IfType;
import it.cnr.isti.giove.aui.InvokeFunctionType;
import it.cnr.isti.giove.aui.NumericalEditFullType;
import it.cnr.isti.giove.aui.PropertyConditionGroup;
import it.cnr.isti.giove.aui.PropertyConditionLiteral;
import it.cnr.isti.giove.aui.RepeaterType;
import it.cnr.isti.giove.aui.SequenceType;
import it.cnr.isti.giove.aui.SingleChoiceType;
import it.cnr.isti.giove.aui.TextEditType;
import it.cnr.isti.giove.aui.ValidationNotEmptyType;
import it.cnr.isti.giove.aui.ValidationRegexpType;
import it.cnr.isti.giove.aui.ValidationType;
import java.util.ArrayList;
import java.util.List;

import maria.task.ComplexTaskExpression;
import maria.task.TaskExpression;
import maria.task.Taskd;
import org.servface.servfaceannotationmodel.v1_2.annotations.ExpressionType;
import org.servface.servfaceannotationmodel.v1_2.annotations.Validation;

/**
 * 
 * @class AuiGenerator
 *		A class that converts a ConcurTaskTree model to AUI and annotates the new interface with additional annotations
 */
public class AuiGenerator {


	/** References between Task-based interface generation structure and the working AUI */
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
	
	
	/** list of staff annotated Groupings */
	private List<GroupingType> annotatedGroupings = new ArrayList<GroupingType>();
	
	
	/**
	 * Generation structures of elements that may carry validation annotations
	 */
	private List<AuiGenerationStructure> validationElements = new ArrayList<AuiGenerationStructure>();

	
	
	
	
	/**
	 * Create the actual web-service call dealing with parameter synchronization
	 * @param act
	 * @param bind
	 * @param fatherStruct
	 */
	private void createWsCall(ActivatorType act, TaskOperationBinding bind, AuiGenerationStructure fatherStruct) {
		
		//check if there are conditional output parameter
		List<ParameterDescriptor> _outDes = searchBindingParameter(bind.getTask(), TaskOperationBinding.TaskFunction.Output);
		IfType _if = null;
		for (ParameterDescriptor d: _outDes) {
			if (d.getConditional()) {
				_if = new IfType();
				
				// Only the last conditional output parameter survives: each conditional descriptor
				// replaces _if, so with two conditional outputs the first condition is lost.
				String conditionReference = getDataModelReference(d.getFather().getOperation().getParent().getParent(), d.getFather())+"/"+d.getPath();
				PropertyConditionLiteral literal1 = new PropertyConditionLiteral();
				PropertyConditionLiteral literal2 = new PropertyConditionLiteral();
				PropertyConditionGroup pcGroup = new PropertyConditionGroup();
				pcGroup.getConditionOrConditionGroup().add(literal1);
				pcGroup.getConditionOrConditionGroup().add(literal2);
				
				// An operator other than the three listed leaves the group operator unset, but the
				// literals and condition group are still attached to the if.
				switch(d.getOperator()) {
				case Equals:
					pcGroup.setOperator(BoolOperatorValueType.EQ);
					break;
				case GreaterThan:
					pcGroup.setOperator(BoolOperatorValueType.GT);
					break;
				case LessThan:
					pcGroup.setOperator(BoolOperatorValueType.LT);
				}
				literal1.setDataReference(conditionReference);
				literal2.setDataValue(d.getValue());
				
				_if.setConditionGroup(pcGroup);
				
			}
		}
		
		
		if (act.getEvents() == null)
			act.setEvents(new ActivatorType.Events());
		if (act.getEvents().getActivation() == null)
			act.getEvents().setActivation(new ActivationEventType());
		ActivationHandlerType wsCall = null;
		if (act.getEvents().getActivation().getHandler().isEmpty()) {
			wsCall = new ActivationHandlerType();
			act.getEvents().getActivation().getHandler().add(wsCall);
		} else {
			// Reuses the first existing handler, so several calls bound to one activator share one
			// handler and one script.
			wsCall = (ActivationHandlerType) act.getEvents().getActivation().getHandler().get(0);
		}
		
		SequenceType script = null;
		if (wsCall.getScriptOrChangeProperty().isEmpty())
			wsCall.getScriptOrChangeProperty().add(new SequenceType());
		// Assumes the first entry is a SequenceType; any other first entry makes this cast fail.
		script = (SequenceType) wsCall.getScriptOrChangeProperty().get(0);
		
		
		boolean ifAdded = false;
		
		//reuse a trailing conditional statement already in the script
		if (_if==null) {
			// Only when this call brings no condition of its own: if the shared script already
			// ends with an if, later statements go into its then-branch, so successive calls on
			// one activator stay inside the same condition.
			Object o = wsCall.getScriptOrChangeProperty().get(0);
			// An exact class check, so a subclass of SequenceType or IfType is not treated as a
			// match here.
			if (o.getClass().equals(SequenceType.class)) {
				SequenceType seq = (SequenceType) o;
				if (!seq.getStatementGroup().isEmpty()) {
					Object o2 = seq.getStatementGroup().get(seq.getStatementGroup().size()-1);
					if (o2.getClass().equals(IfType.class)) {
						_if = (IfType)o2;
						ifAdded = true;
					}
					
				}
				
			}
		}
			
			// A newly created condition is appended to the top-level script before script is
			// redirected, so the if ends up after the statements already present.
			if(_if!=null && !ifAdded)
				script.getStatementGroup().add(_if);
		
			// From here on every statement (validations, parameter assignments, the invoke) goes
			// into the then-sequence, so all of it runs only when the condition holds.
			if (_if!=null) {
				if (_if.getThen() == null)
					_if.setThen(new IfType.Then());
				if (_if.getThen().getSequence()!=null)
					script = _if.getThen().getSequence();
				else {
					script = new SequenceType();
					_if.getThen().setSequence(script);
				}
			}
		
		
		AuiGenerationStructure struct, validation;
		ServiceNode origin;
		struct = fatherStruct;
		
		
		// Climbs to the root structure so input tasks can be searched anywhere in the tree, not
		// just under the current father.
		while (struct.getFather() != null) {
			struct = struct.getFather();
		}
		
		
		//check if there are validation annotations
		
		for (ParameterDescriptor des: bind.getParameterDescriptors()) {
			for (int i=0; i<validationElements.size(); i++) {
				validation = getParameterChild(validationElements.get(i), des);
				if (validation!=null) {
					origin = null;
					
					// A task-sourced structure has no service node of its own, so annotations are
					// read from the descriptor's bound parameter element instead.
					if (validation.getSourceElement().getClass().equals(Taskd.class))
						//elements have to be searched in the binding element
						origin = des.getParameterElement();
					else 
						origin = (ServiceNode) validation.getSourceElement();
					
					//check if the element has validation annotations
					AnnotationInfo info = new AnnotationInfo("", origin);
					
					boolean addEntry = false;
					
					if(!info.validation.isEmpty()) {
						addEntry=true;
						for(Validation v:info.validation) {
							//add information to the DOM model
							ValidationType validationStatement = createValidationStatement(validation); 
							//create the Validation regexp
							if(v.getExpression().getExpressionType() == ExpressionType.REGEX) {
								ValidationRegexpType regexp = new ValidationRegexpType();
								regexp.setExpression(v.getExpression().getExpression());
								validationStatement.getRegexpOrExternalFunctionOrPropertyCondition().add(regexp);
							}
							
							script.getStatementGroup().add(validationStatement);
						}
					}
					
					if(info.format!=null) {
						addEntry=true;
						//add information to the DOM model
						ValidationType validationStatement = createValidationStatement(validation); 
						//create the Validation regexp
						if(info.format.getPattern()!=null){
							ValidationRegexpType regexp = new ValidationRegexpType();
							regexp.setExpression(info.format.getPattern());
							validationStatement.getRegexpOrExternalFunctionOrPropertyCondition().add(regexp);
							
							script.getStatementGroup().add(validationStatement);
						}
					}
					
					if(info.mandatory!=null) {
						addEntry=true;
						//add information to the DOM model
						ValidationType validationStatement = createValidationStatement(validation); 
						//create the not-empty validation
						ValidationNotEmptyType notEmpty = new ValidationNotEmptyType();
						validationStatement.getRegexpOrExternalFunctionOrPropertyCondition().add(notEmpty);
						
						script.getStatementGroup().add(validationStatement);
						
					}

					if(addEntry)
						addAnnotationLogEntry(act.getId(), origin);
				
					// Drops the matched entry and steps the index back so the element now at
					// position i is not skipped; each validation element is consumed by the first
					// binding parameter it matches and is not processed again.
					validationElements.remove(i--);
				}
			}
		}
		
		
		//check the Input parameters
		
		for (ParameterDescriptor des: bind.getParameterDescriptors()) {
			if (des.getTaskFunction() == TaskOperationBinding.TaskFunction.Input) {
				// When no structure is found for the input task, the change statement is still
				// added with only a data reference and no value.
				AuiGenerationStructure inputStruct = struct.searchTask(des.getTask(), true);
				ChangePropertyType change = new ChangePropertyType();
				change.setDataReference(getDataModelReference(bind.getOperation().getParent().getParent(), bind)+"/"+des.getPath());
				
				if (inputStruct != null) {
					Taskd inputTask;
					TaskOperationBinding inputBind;
					
					switch (inputStruct.getType()) {
					case Activator:
						AuiGenerationStructure grStruct = inputStruct.getFather();
						if (grStruct!=null) {
							GroupingType gr = (GroupingType) grStruct.getInterfaceElement();
							RepeaterType rp = searchRepeater(gr);
							if (rp != null)
								change.setDataValue(rp.getGenericElementAlias()+"/id");
						}
						// The repeater's current item id wins; parameter-name matching is only a
						// fallback when there is no enclosing repeater alias.
						if (change.getDataValue() == null) {
							//search for a parameter to map among the services
							//this is the worst case, needing a full parameter/parameter matching 
							inputTask = (Taskd) inputStruct.getSourceElement();
							inputBind = searchBinding(inputTask);
							String toSearch = des.getPath();
							// Matches on the last path segment, e.g. "order/item/id" and
							// "result/id" both compare as "id". A leading "/" (index 0) is kept,
							// so "/id" does not match "id".
							int desIndex = toSearch.lastIndexOf("/");
							if (desIndex>0)
								toSearch = toSearch.substring(desIndex+1);
							String path="";
							if (inputBind!=null) {
								for (int i = 0; i < inputBind.getParameterDescriptors().size(); i++) {
									if (inputBind.getParameterDescriptors().get(i).getTaskFunction() == TaskOperationBinding.TaskFunction.Output) {
										ParameterDescriptor outDes = inputBind.getParameterDescriptors().get(i);
										String parName = inputBind.getParameterDescriptors().get(i).getPath();
										int index = parName.lastIndexOf("/");
										if (index>0)
											parName = parName.substring(index+1);
										// No break: when several outputs share the name, the last
										// one in descriptor order is used.
										if(parName.equals(toSearch)) {
											path = getDataModelReference(outDes.getFather().getOperation().getParent().getParent(), outDes.getFather())+"/"+outDes.getPath();
										}
									}
								}
								if (path.length()>0)
									change.setDataValue("data:"+path);
							}
						}
						break;
						
					case NumericalEditFull:
						NumericalEditFullType numericalEditFullType = (NumericalEditFullType) inputStruct.getInterfaceElement();
						change.setDataValue("ui:"+numericalEditFullType.getId()+"/value");
						break;
					case SingleChoice:
						SingleChoiceType singleChoice = (SingleChoiceType) inputStruct.getInterfaceElement();
						change.setDataValue("ui:"+singleChoice.getId()+"/selected");
						break;
					case TextEdit: 
						TextEditType inputTextEdit = (TextEditType) inputStruct.getInterfaceElement();
						change.setDataValue("ui:"+inputTextEdit.getId()+"/value");
						break;
						
					}
				}
				// Input assignments are emitted before the invoke so that the call sees the
				// updated parameter values.
				script.getStatementGroup().add(change);
			}
		}
		
		//invoke the web-service
		InvokeFunctionType invoke = new InvokeFunctionType();
		// The invoke is added before the type-equivalence changes collected by the scan below, so
		// those changes run after the call.
		script.getStatementGroup().add(invoke);
		
		ServiceNode service = bind.getOperation().getParent().getParent();
		invoke.setNamespace(service.getNamespace());
		invoke.setName(getOperationReference(service, bind));
		
		ServiceNode parList = bind.getOperation();
		List<ChangePropertyType> typeEquivalence = new ArrayList<ChangePropertyType>(3);

		scanWsCallParameters(parList, service, bind, invoke, typeEquivalence);
		
		if(!typeEquivalence.isEmpty()) {
			script.getStatementGroup().addAll(typeEquivalence);
		}
		
		
		//Update Force-Update Annotations
		AnnotationInfo info = new AnnotationInfo("", bind.getOperation());
		// Continuous update applies only when the direct father is a grouping; under any other
		// father the flag is ignored.
		if (info.synchUpdate && fatherStruct.getType() == AuiGenerationStructure.Type.Grouping) {
			GroupingType group = (GroupingType) fatherStruct.getInterfaceElement();
			group.setContinuousUpdate(Boolean.TRUE);
			group.setContinuousUpdateFunction(bind.getOperation().getName());
		}
			
	}



	
	
	/**
	 * Recognize a WS operation execution tree where the activator is associated with the first operand
	 * @param rs
	 * @param enablingExp
	 * @param bind
	 */
	private void generateWsActivator(RecursionStruct rs, TaskExpression enablingExp, TaskOperationBinding bind) {
		
		if (enablingExp != null) {
			if (enablingExp.isLeaf()) {
				Taskd enablingTask = enablingExp.getTask();
				if (enablingTask.getTaskCategory() != Taskd.TaskType.System) {
					//a task is found, the father should resume its task structure
					//apply the recursion search from tree root
					AuiGenerationStructure presStruc = rs.fatherStruct;
					// For a non-system enabling task the activator is collapsed starting from the
					// root structure, because the enabling task may sit under a different
					// presentation.
					while (presStruc.getFather() != null)
						presStruc = presStruc.getFather();
					RecursionStruct rs2 = new RecursionStruct(rs.t, 
							presStruc, 
							rs.g,
							rs.presId);
					collapseActivator(rs2, enablingTask, bind, 1);
					rs2 = null;
				} else {
					//the enabling expression is an atomic system task
					//the ws could be activated by a local activator that doesn't require any presentation navigation
					//simple step on the system tree node

					RecursionStruct rs2 = new RecursionStruct(rs.t, rs.fatherStruct, rs.g, rs.presId);
					addActivatorToOperand(rs2, enablingExp, bind, 1);
					rs2 = null;
				}
			} else {
				//apply the recursive step on it and generate the list of activators
				ComplexTaskExpression complexEnablingExp = (ComplexTaskExpression) enablingExp;
				// Sequential-like operators give the activator only to the right operand. Parallel
				// or choice operators give one to each side, with indexes 1 and 2 telling them
				// apart. Any other operator adds no activator.
				switch (complexEnablingExp.getOperator()) {
				case EnablingInfo:
				case OrderIndependence:
				case Enabling:
				case Disabling:
					//the activator is assigned to the right operand (the one really controlling the activation)
					RecursionStruct rs2 = new RecursionStruct(rs.t, rs.fatherStruct, rs.g, rs.presId);
					addActivatorToOperand(rs2, complexEnablingExp.getRightOperand(), bind, 1);
					rs2 = null;
					break;
				case Concurrency:
				case SuspendResume:
				case Choice:
					//an activator is assigned to both operands
					rs2 = new RecursionStruct(rs.t, rs.fatherStruct, rs.g, rs.presId);
					addActivatorToOperand(rs2, complexEnablingExp.getLeftOperand(), bind, 1);
					rs2 = null;
					rs2 = new RecursionStruct(rs.t, rs.fatherStruct, rs.g, rs.presId);
					addActivatorToOperand(rs2, complexEnablingExp.getRightOperand(), bind, 2);
					rs2 = null;
					break;
				}
			}
		}
	}






	
	/**
	 * Recover the Auigeneration structure for that parameter
	 * @param start
	 * @param des
	 * @return the recover element, or null if the element doesn't exist
	 */
	private AuiGenerationStructure getParameterChild(AuiGenerationStructure start, ParameterDescriptor des) {
		if (start==null || des == null)
			return null;
		
		// Walks up the father chain until a structure's source is the descriptor's task or one of
		// its elements; null when the root is reached with no match.
		if(start.getSourceElement().equals(des.getTask()))
			return start;
		for (ServiceNode s : des.getElements()) {
			if (start.getSourceElement().equals(s))
				return start;
		}
		
		if (start.getFather()!=null) {
			return getParameterChild(start.getFather(), des);
		} else
			return null;
		
		
	}

	
	
	/**
	 * Remove side groupings containing only one child
	 * @param content
	 */
	private void removeOneChildGrouping(Object content) {
		
		
		if (content instanceof GroupingType) {
			GroupingType g = (GroupingType) content;
			
			Object o, o2;
			GroupingType g2;
			
			//remove empty child groupings
			
			boolean canCollapseFather, stop;
			
			for (int i=0; i<g.getInteractorExpressGroup().size(); i++) {
				o = g.getInteractorExpressGroup().get(i);
				if (o instanceof GroupingType) {
					g2 = (GroupingType) o;
					if (g2.getInteractorExpressGroup().isEmpty()) {
						// Removes by object rather than by index, so with the same grouping listed
						// twice the first occurrence goes and i steps back one; the loop still
						// finishes, since every pass either removes an element or moves forward.
						g.getInteractorExpressGroup().remove(o);
						i--;
					}
				}
			}
			
			// An annotated grouping keeps its identity, so it cannot absorb an annotated single
			// child. A plain father can: it takes the child's id and hidden flag and inherits its
			// children.
			canCollapseFather = !annotatedGroupings.contains(g);
			stop = false;
			
			// Repeats while one child remains, collapsing chains of nested single-child groupings
			// into this grouping.
			while(!stop && g.getInteractorExpressGroup().size()==1) {
				o = g.getInteractorExpressGroup().get(0);
				if (o instanceof GroupingType) {
					g2 = (GroupingType) o;
					if (annotatedGroupings.contains(g2)) {
						if(canCollapseFather) {
							g.setId(g2.getId());
							g.setHidden(g2.isHidden());
							
							g.getInteractorExpressGroup().remove(0);
							for (Object child : g2.getInteractorExpressGroup())
								g.getInteractorExpressGroup().add(child);
						} else {
							stop = true;
						}
					} else {
						g.getInteractorExpressGroup().remove(0);
						for (Object child : g2.getInteractorExpressGroup())
							g.getInteractorExpressGroup().add(child);
					}
				} else
					stop = true;
			}

			stop = false;
			
			// Runs until a full pass changes nothing: a non-annotated child grouping with exactly
			// one element is replaced in place by that element.
			while (!stop) {
				stop = true;
				for (int i=0; i<g.getInteractorExpressGroup().size(); i++) {
					o = g.getInteractorExpressGroup().get(i);
					if (o instanceof GroupingType) {
						g2 = (GroupingType) o;
						if (g2.getInteractorExpressGroup().size()==1) {
							o2 = g2.getInteractorExpressGroup().get(0);
							if (!annotatedGroupings.contains(g2)) {
								g.getInteractorExpressGroup().set(i, o2);
								stop = false;
							}
						}
					}
				}
			}
			
			// Emptiness is checked again because the collapsing above can bring up groupings that
			// are empty.
			for (int i=0; i<g.getInteractorExpressGroup().size(); i++) {
				o = g.getInteractorExpressGroup().get(i);
				if (o instanceof GroupingType) {
					g2 = (GroupingType) o;
					if (g2.getInteractorExpressGroup().isEmpty()) {
						g.getInteractorExpressGroup().remove(o);
						i--;
					}
				}
			}
			
			for (Object o1: g.getInteractorExpressGroup()) {
				removeOneChildGrouping(o1);
			}
		}				
	}
	
	
}
