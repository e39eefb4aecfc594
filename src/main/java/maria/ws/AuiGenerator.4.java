package maria.ws;

import it.cnr.isti.giove.aui.ActivatorType;
import it.cnr.isti.giove.aui.ChoiceElementType;
import it.cnr.isti.giove.aui.GroupingType;
import it.cnr.isti.giove.aui.NumericalEditFullType;
import it.cnr.isti.giove.aui.RepeaterType;
import it.cnr.isti.giove.aui.SingleChoiceType;
import it.cnr.isti.giove.aui.TextEditType;
import it.cnr.isti.giove.aui.ValidationLevelType;
import it.cnr.isti.giove.aui.ValidationType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import maria.task.ComplexTaskExpression;
import maria.task.SimpleTaskExpression;
import maria.task.Simulator;
import maria.task.TaskExpression;
import maria.task.Taskd;
import uri.xs.Element;

public class AuiGenerator
{

  private Simulator simulator;
  private HashMap<String, AuiGenerationStructure> idMap;
  private List<GroupingType> annotatedGroupings = new ArrayList<>();

  private class RecursionStruct
  {
    public Taskd t;
    public AuiGenerationStructure fatherStruct;
    public GroupingType g;

    public String presId;

    public RecursionStruct(Taskd t, AuiGenerationStructure fatherStruc, GroupingType g, String presId)
    {
      this.t = t;
      this.fatherStruct = fatherStruc;
      this.g = g;
      this.presId = presId;
    }
  }

  private ValidationType createValidationStatement(AuiGenerationStructure validation)
  {
    ValidationType validationStatement = new ValidationType();
    String interactorId = "";
    String interactorValue = "";

    switch (validation.getType()) {
      case NumericalEditFull:
        NumericalEditFullType inputNumerical = (NumericalEditFullType) validation.getInterfaceElement();
        interactorId = inputNumerical.getId();
        interactorValue = "value";
        break;
      case SingleChoice:
        SingleChoiceType inputSingleChoice = (SingleChoiceType) validation.getInterfaceElement();
        interactorId = inputSingleChoice.getId();
        interactorValue = "selectedValue";
        break;
      case TextEdit:
        TextEditType inputTextEdit = (TextEditType) validation.getInterfaceElement();
        interactorId = inputTextEdit.getId();
        interactorValue = "value";
        break;
    }

    validationStatement.setInteractorId(interactorId);
    validationStatement.setPropertyName(interactorValue);
    validationStatement.setLevel(ValidationLevelType.ERROR);

    return validationStatement;
  }

  private boolean isList(Element e, Element ref)
  {
    boolean isList = false;

    if (ref != null && ref.getMaxOccurs() != null) {
      if (ref.getMaxOccurs().trim().toLowerCase().equals("unbounded")) {
        isList = true;
      } else {
        try {
          int els = Integer.parseInt(ref.getMaxOccurs());
          if (els > 1) {
            isList = true;

          }
        } catch (NumberFormatException ex) {
        }
      }
      if (isList) {
        return isList;
      }
    }

    if (e != null && e.getMaxOccurs() != null) {
      if (e.getMaxOccurs().trim().toLowerCase().equals("unbounded")) {
        isList = true;
      } else {
        try {
          int els = Integer.parseInt(e.getMaxOccurs());
          if (els > 1) {
            isList = true;
          }
        } catch (NumberFormatException ex) {
        }
      }
    }

    return isList;
  }

  // Looks for the data that the tasks enabling the given one make available to it
  private ServiceNode searchTaskInput(Taskd task)
  {
    ServiceNode toRet = null;
    TaskExpression taskExp = simulator.getExpression().search(task);
    if (taskExp != null && taskExp.isLeaf()) {
      SimpleTaskExpression exp = (SimpleTaskExpression) taskExp;
      boolean stop = false;

      ComplexTaskExpression fatherExp = exp.getFather();

      TaskExpression currentExp = exp;
      // Climbs until the current node is the right operand of its father; that father is the
      // nearest expression whose left side runs before this task. If no such ancestor exists, null
      // is returned.
      while (fatherExp != null && currentExp != fatherExp.getRightOperand()) {
        currentExp = fatherExp;
        fatherExp = fatherExp.getFather();
      }

      TaskExpression rootNode = fatherExp;

      if (fatherExp == null) {

        return null;
      }

      // Walks upward from that expression until a stop condition, the root found above, or the top
      // of the tree. Only EnablingInfo and Choice operators let the walk continue; any other
      // operator ends it.
      do {
        switch (fatherExp.getOperator()) {
          case EnablingInfo:
            TaskExpression leftOperand = fatherExp.getLeftOperand();
            if (!leftOperand.isLeaf()) {
              fatherExp = (ComplexTaskExpression) leftOperand;

              // Descends the right spine of a chain of EnablingInfo expressions so the task that
              // runs last before this one is the one whose data is used.
              while (!leftOperand.isLeaf() && fatherExp.getOperator() == Taskd.TemporalOperator.EnablingInfo) {
                leftOperand = fatherExp.getRightOperand();
                if (!leftOperand.isLeaf()) {
                  fatherExp = (ComplexTaskExpression) leftOperand;
                }
              }
            }

            // Without a binding, the data comes from the parameters bound to that task; with a
            // binding, the operation's single output is used directly.
            TaskOperationBinding binding = searchBinding(leftOperand.getTask());
            if (binding == null) {
              List<ParameterDescriptor> des = searchBindingParameter(leftOperand.getTask());

              if (des != null) {
                // Input parameters are dropped from the list in place; the index steps back after
                // each removal so the element that shifts into the slot is not skipped.
                for (int i = 0; i < des.size(); i++) {
                  ParameterDescriptor pd = des.get(i);
                  if (pd.getTaskFunction() == TaskOperationBinding.TaskFunction.Input) {
                    des.remove(pd);
                    i--;
                  }
                }

                switch (des.size()) {
                  case 0:
                    break;
                  case 1:
                    // With one output parameter, the last node of its path is the data made
                    // available.
                    ServiceNode last = (ServiceNode) des.get(0).getElements().get(des.get(0).getElements().size() - 1);

                    toRet = last;

                    stop = true;
                    break;
                  default:
                    List<ServiceNode> one = des.get(0).getElements();
                    List<ServiceNode> two = des.get(1).getElements();

                    // the deepest node shared by the first two paths
                    int index = 1;
                    boolean different = false;
                    while (index < one.size() && index < two.size() && (different == false)) {
                      different = one.get(index) != two.get(index);

                      if (different == false) {
                        index++;
                      }

                    }
                    toRet = one.get(index - 1);

                    stop = true;
                }
              }
              fatherExp = fatherExp.getFather();
            } else {
              ServiceNode operationNode = binding.getOperation();

              ServiceNode outputNode = null;

              // Output parameters are counted both directly under the operation and inside a
              // parameter list. Only an operation with exactly one output yields data; zero or
              // several give null.
              int outputCount = 0;
              for (ServiceNode child : operationNode.getChildren()) {
                switch (child.getType()) {
                  case OutputParam:
                    outputCount++;
                    outputNode = child;
                    break;
                  case ParameterList:
                    for (ServiceNode child2 : child.getChildren()) {
                      if (child2.getType() == ServiceNode.NodeType.OutputParam) {
                        outputCount++;
                        outputNode = child2;
                      }
                    }
                    break;
                }
              }

              if (outputCount == 1) {
                outputNode = ServiceRepository.getServiceRepository().resolveType(outputNode);

                // Unwraps single-child wrapper types until a data list or a node with several
                // children is reached, resolving each type on the way down.
                while (outputNode.getChildren().size() == 1 && !outputNode.isDataList()) {
                  outputNode = (ServiceNode) outputNode.getChildren().get(0);
                  if (!outputNode.isDataList()) {
                    outputNode = ServiceRepository.getServiceRepository().resolveType(outputNode);
                  }
                }

                return outputNode;
              } else {
                return null;
              }
            }
            break;
          case Choice:
            // A Choice operator is skipped together with its father, so the walk resumes two
            // levels up.
            fatherExp = fatherExp.getFather();
            if (fatherExp != null) {
              fatherExp = fatherExp.getFather();
            }
            break;
          default:
            stop = true;
        }
      } while (fatherExp != null && fatherExp != rootNode && !stop);
      return toRet;
    } else {
      return toRet;
    }
  }

  /**
   * Builds the interactors for one parameter under rs.g. Simple types become a single interactor.
   * Complex types become a grouping, preceded by list interactors when the element can repeat.
   * Returns the interactor or grouping created, or null when the parameter or its data type is
   * missing.
   */
  private Object applyAnnotationsToParameter(RecursionStruct rs, ServiceNode parameterNode, String baseDataReference, boolean output, String suffix, int pos)
  {
    if (parameterNode == null) {
      return null;
    }

    parameterNode.getName();
    String partLocalType = parameterNode.getDataName();

    ServiceRepository repo = ServiceRepository.getServiceRepository();

    ServiceNode namespaceNode = repo.getNamespace(parameterNode.getNamespace());
    ServiceNode dataListNode = repo.searchDataTypeList(namespaceNode);
    ServiceNode dataType = repo.searchDataType(partLocalType, dataListNode);

    boolean isSimple = parameterNode.isSimple() ||
      (dataType != null && dataType.isSimple());


    if (isSimple) {
      RecursionStruct rs2 = new RecursionStruct(rs.t, rs.fatherStruct, rs.g, rs.presId);
      Object toRet = applyAnnotationsToSimpleType(rs2, partLocalType, null, parameterNode, true, suffix, baseDataReference, output, pos);
      rs2 = null;
      // For an input whose enabling tasks supply a data list, a SingleChoice task has its
      // interactor turned into a single choice over that list, replacing it in place in the
      // grouping.
      if (!output) {
        ServiceNode taskInputData = searchTaskInput(rs.t);

        if (taskInputData != null && taskInputData.isDataList()) {
          switch (rs.t.getType()) {
            case SingleChoice:
              SingleChoiceType single = null;

              if (toRet.getClass().equals(SingleChoiceType.class)) {
                single = (SingleChoiceType) toRet;
              } else {
                if (toRet.getClass().equals(TextEditType.class)) {
                  TextEditType text = (TextEditType) toRet;
                  single = new SingleChoiceType();
                  single.setId(text.getId());
                  single.setHidden(text.isHidden());
                  int retIndex = rs.g.getInteractorExpressGroup().indexOf(toRet);
                  rs.g.getInteractorExpressGroup().set(retIndex, single);
                } else {
                  if (toRet.getClass().equals(NumericalEditFullType.class)) {
                    NumericalEditFullType numerical = (NumericalEditFullType) toRet;
                    single = new SingleChoiceType();
                    single.setId(numerical.getId());
                    single.setHidden(numerical.isHidden());

                    int retIndex = rs.g.getInteractorExpressGroup().indexOf(toRet);
                    rs.g.getInteractorExpressGroup().set(retIndex, single);
                  } else {
                    // Any other interactor class gets a fresh single choice that is never put into
                    // the grouping; it is only returned.
                    single = new SingleChoiceType();
                  }
                }
              }

              ChoiceElementType choice = new ChoiceElementType();
              choice.setGenericElementAlias(taskInputData.getDataName());
              // Each choice's value is the element's id path under the list alias, for alias "x"
              // the value "x/id".
              choice.setValue(taskInputData.getDataName() + "/id");

              single.getChoiceElement().add(choice);

              List<ParameterDescriptor> des = searchBindingParameter(rs.t);
              for (ParameterDescriptor d : des) {
                if (d.getTaskFunction() == TaskOperationBinding.TaskFunction.Output) {
                  // If several output parameters are bound, the last one's reference is kept.
                  single.setDataReference(getDataModelReference(d.getFather().getOperation().getParent().getParent(), d.getFather()) + "/" + d.getPath());
                }

              }

              toRet = single;
          }
        }
      }

      return toRet;
    } else {
      if (dataType != null) {
        boolean isList = false;
        Element e = null;
        Element ref = null;

        if (dataType.getType() == ServiceNode.NodeType.DataElement) {
          e = (Element) dataType.getContent();
        }

        if (parameterNode.getType() == ServiceNode.NodeType.DataElement) {
          ref = (Element) parameterNode.getContent();
        }

        isList = isList(e, ref);

        String id = createId(rs.t.getName(), rs.presId) + "_" + suffix;
        String oldBaseDataReference = baseDataReference;

        // For an input list, a grouping and a choice holding a "_new_" entry plus the existing
        // items are built.
        if (isList) {
          if (!output) {
            GroupingType listGrouping = new GroupingType();
            listGrouping.setId(id + "_list");

            SingleChoiceType listSingleChoice = new SingleChoiceType();
            listSingleChoice.setId(id + "_elements");


            rs.g.getInteractorExpressGroup().add(listGrouping);


            listSingleChoice.setDataReference(baseDataReference);

            ChoiceElementType newEl = new ChoiceElementType();
            newEl.setValue("_new_");
            listSingleChoice.getChoiceElement().add(newEl);

            ChoiceElementType genericElement = new ChoiceElementType();
            genericElement.setGenericElementAlias("item");
            genericElement.setValue("item/id");
            listSingleChoice.getChoiceElement().add(genericElement);
          } else {
            // For an output list, everything after this point is nested in a repeater. Children
            // then refer to each element through the alias "item" instead of the base reference.
            // The old reference is kept so it can be set as the repeater's list source.
            RepeaterType repeater = new RepeaterType();
            repeater.setId(id + "_list");

            rs.g.getInteractorExpressGroup().add(repeater);

            rs.g = repeater;
            repeater.setGenericElementAlias("item");

            baseDataReference = "item";

            annotatedGroupings.add(repeater);
          }
        }

        GroupingType parameterGrouping = null;

        if (parameterNode.getChildren().size() > 0) {
          AnnotationInfo groupingInfo = new AnnotationInfo(partLocalType, parameterNode);

          AnnotationInfo dataTypeInfo = new AnnotationInfo(partLocalType, dataType);

          // Parameter annotations are layered onto the data type's annotations, and the merged
          // result is applied.
          overrideAnnotations(groupingInfo, dataTypeInfo);

          parameterGrouping = new GroupingType();
          parameterGrouping.setId(id);
          applyAnnotationInfo(parameterGrouping, dataTypeInfo, dataType);

          rs.g.getInteractorExpressGroup().add(parameterGrouping);

          AuiGenerationStructure parStruct = createAuiGenerationStructure(parameterGrouping, rs.t, rs.fatherStruct,
            AuiGenerationStructure.Type.Grouping, parameterNode);

          idMap.put(id, parStruct);

          for (int i = 0; i < parameterNode.getChildren().size(); i++) {
            ServiceNode parChild = (ServiceNode) parameterNode.getChildren().get(i);
            // The parameter and data type children are paired by index, so the data type must have
            // at least as many children as the parameter.
            ServiceNode dataChild = (ServiceNode) dataType.getChildren().get(i);

            Stack<String> nested = new Stack<String>();
            String completeName = parameterNode.getNamespace() + ":" + dataType;
            nested.push(completeName);

            RecursionStruct rs2 = new RecursionStruct(rs.t, parStruct, parameterGrouping, rs.presId);
            applyAnnotationsToParameterChildren(rs2, parChild, dataChild, nested, baseDataReference, output, parameterNode.getName());
            rs2 = null;
          }
        } else {

          parameterGrouping = new GroupingType();
          parameterGrouping.setId(id);

          AnnotationInfo groupingDataInfo = new AnnotationInfo(partLocalType, dataType);
          AnnotationInfo groupingParInfo = new AnnotationInfo(partLocalType, parameterNode);

          // Annotations on the parameter win only when present; otherwise the data type's are
          // used.
          if (groupingParInfo.filled) {
            applyAnnotationInfo(parameterGrouping, groupingParInfo, parameterNode);
          } else {
            applyAnnotationInfo(parameterGrouping, groupingDataInfo, dataType);
          }

          rs.g.getInteractorExpressGroup().add(parameterGrouping);

          AuiGenerationStructure parStruct = createAuiGenerationStructure(parameterGrouping, rs.t, rs.fatherStruct,
            AuiGenerationStructure.Type.Grouping, parameterNode);

          idMap.put(id, parStruct);

          // A single "complex content" child is stepped through so its children, not the wrapper,
          // produce interactors.
          if (dataType.getChildren().size() == 1 && ((ServiceNode) dataType.getChildren().get(0)).getName().equals("complex content")) {
            dataType = (ServiceNode) dataType.getChildren().get(0);
          }

          for (int i = 0; i < dataType.getChildren().size(); i++) {
            ServiceNode dataChild = (ServiceNode) dataType.getChildren().get(i);
            ServiceNode parChild = null;

            // Parameter children are matched by index and may be absent; a null parChild is passed
            // on.
            if (parameterNode != null && i < parameterNode.getChildren().size()) {
              parChild = (ServiceNode) parameterNode.getChildren().get(i);
            }

            Stack<String> nested = new Stack<String>();
            String completeName = parameterNode.getNamespace() + ":" + dataType;
            nested.push(completeName);

            RecursionStruct rs2 = new RecursionStruct(rs.t, parStruct, parameterGrouping, rs.presId);
            applyAnnotationsToParameterChildren(rs2, parChild, dataChild, nested, baseDataReference, output, null);
            rs2 = null;
          }

          // Save and remove activators and the repeater's list reference are added only on this
          // branch, where the parameter node has no children.
          if (isList) {
            if (!output) {
              ActivatorType save = new ActivatorType();
              ActivatorType remove = new ActivatorType();

              save.setId(id + "_save");
              remove.setId(id + "_remove");

              rs.g.getInteractorExpressGroup().add(save);
              rs.g.getInteractorExpressGroup().add(remove);
            } else {
              // rs.g is the repeater set above, because the output list branch replaced it, so
              // this cast holds.
              RepeaterType r = (RepeaterType) rs.g;
              r.setDataListReference(oldBaseDataReference);
            }
          }
        }

        //need to verify that the parameter grouping has some content
        if (parameterGrouping.getInteractorExpressGroup().isEmpty()) {
          // An empty grouping is taken out of its parent, and out of the id map, but it is still
          // returned to the caller.
          rs.g.getInteractorExpressGroup().remove(parameterGrouping);
          idMap.remove(id);
        }

        return parameterGrouping;
      } else {
        return null;
      }
    }
  }

  private int calculateGroupingPosition(int pos, GroupingType g)
  {
    //a position of -1 is returned unchanged
    if (pos == -1) {
      return pos;
    }

    // Every "_messages" grouping found from pos onward moves the position one step later. Each
    // match adds one, even though pos grows while the scan continues.
    for (int i = pos; i < g.getInteractorExpressGroup().size(); i++) {
      Object current = g.getInteractorExpressGroup().get(i);
      if (current.getClass().equals(GroupingType.class)) {
        GroupingType currentGrouping = (GroupingType) current;
        if (currentGrouping.getId().endsWith("_messages")) {
          pos++;
        }
      }
    }

    return pos;
  }

  private void collapseActivator(RecursionStruct rs, Taskd enablingTask, TaskOperationBinding bind, int progId)
  {
    // Climbs to the nearest structure whose source is Pts, or to the root if none is found; rs is
    // changed for the caller too.
    while (rs.fatherStruct.getFather() != null && rs.fatherStruct.getSourceElementType() !=
      AuiGenerationStructure.SourceElementType.Pts) {
      rs.fatherStruct = rs.fatherStruct.getFather();
    }

    switch (enablingTask.getType()) {
      case SingleChoice:
        // A single choice enabling task reuses an existing activator only if one for the task is
        // already found; otherwise a new one is made.
        AuiGenerationStructure str = rs.fatherStruct.searchTask(enablingTask, true);
        if (str == null || str.getType() != AuiGenerationStructure.Type.Activator) {
          createFreshActivator(rs, progId, bind);
        } else {
          collapseActivator(rs, enablingTask, bind);

        }

        break;
      case Control:
        collapseActivator(rs, enablingTask, bind);
        break;
      default:
        createFreshActivator(rs, progId, bind);
    }
  }

  private String createParameterReferenceName(ParameterDescriptor des)
  {
    String baseName = "";

    TaskOperationBinding binding = des.getFather();

    ServiceNode operationNode = binding.getOperation();
    ServiceNode serviceNode = operationNode.getParent().getParent();

    // Gives the data model reference of the bound operation's service, followed by the parameter's
    // path, separated by "/".
    baseName = getDataModelReference(serviceNode, operationNode) + "/" + des.getPath();
    return baseName;
  }


}
