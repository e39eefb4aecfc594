package maria.ws;

import it.cnr.isti.giove.aui.ActivationEventType;
import it.cnr.isti.giove.aui.ActivationHandlerType;
import it.cnr.isti.giove.aui.ActivatorType;
import it.cnr.isti.giove.aui.BinaryOperationGroup;
import it.cnr.isti.giove.aui.BinaryOperationLiteral;
import it.cnr.isti.giove.aui.BoolOperatorValueType;
import it.cnr.isti.giove.aui.ChoiceElementType;
import it.cnr.isti.giove.aui.DescriptionType;
import it.cnr.isti.giove.aui.GroupingType;
import it.cnr.isti.giove.aui.IfType;
import it.cnr.isti.giove.aui.MultipleChoiceType;
import it.cnr.isti.giove.aui.NumericalEditFullType;
import it.cnr.isti.giove.aui.PropertyConditionGroup;
import it.cnr.isti.giove.aui.PropertyConditionLiteral;
import it.cnr.isti.giove.aui.SequenceType;
import it.cnr.isti.giove.aui.SingleChoiceType;
import it.cnr.isti.giove.aui.TextEditType;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import maria.task.TaskExpression;
import maria.task.Taskd;
import maria.ws.annotations.expression.Parser;
import maria.ws.annotations.expression.Scanner;
import org.servface.servfaceannotationmodel.v1_2.annotations.Unit;
import uri.xs.Element;
import uri.xs.Schema;

public class AuiGenerator
{

  /**
   * Minimal mutable pair, used here to tie a generated structure to the appearance annotation that
   * applies to it.
   */
  private class Pair<L, R>
  {

    L first;
    R second;
    public Pair(L first, R second)
    { this.first = first; this.second = second; }
  }

  /**
   * Recursion context for one generation step: the task being processed, its parent generation
   * structure, the grouping that receives new interactors and the presentation id used to build
   * interactor ids.
   */
  private class RecursionStruct
  {

    public Taskd t;
    public AuiGenerationStructure fatherStruct;
    public GroupingType g;
    public String presId;

    public RecursionStruct(Taskd t, AuiGenerationStructure fatherStruct, GroupingType g, String presId)
    {
      this.t = t;
      this.fatherStruct = fatherStruct;
      this.g = g;
      this.presId = presId;
    }
  }

  /**
   * Maps each generated interactor id to its generation structure; applyAnnotationInfo reads back
   * the entry it has just stored for the units conversion and for the validation and appearance
   * lists.
   */
  private HashMap<String, AuiGenerationStructure> idMap;
  /**
   * These three lists gather structures and annotations while interactors are created, so they can
   * be handled in a later pass over the finished interface.
   */
  private List<AuiGenerationStructure> validationElements = new ArrayList<>();
  private List<AnnotationNode> formCompletions = new ArrayList<>();
  private List<Pair<AuiGenerationStructure, AnnotationNode>> appearanceChange = new ArrayList<>();

  /**
   * Keyed by the bound system task; a second activator for the same task replaces the first entry.
   */
  private HashMap<Taskd, AuiGenerationStructure> systemActivator;

  private BufferedWriter annotationLog;

  /**
   * Attaches the activator for a web service operation to the operand expression that enables it.
   * Leaf operands are dispatched on task category; other categories add nothing.
   */
  private void addActivatorToOperand(RecursionStruct rs, TaskExpression taskExp, TaskOperationBinding bind, int progId)
  {
    if (taskExp.isLeaf())
    {
      Taskd enablingTask = taskExp.getTask();
      switch (enablingTask.getTaskCategory())
      {
        case System:
          {
            TaskExpression enablingExp = getEnablingExpression(enablingTask);
            // A system task is not placed in the current grouping, so the enabling expression is
            // handled one structure level up, under the father of the current parent.
            RecursionStruct rs2 = new RecursionStruct(rs.t, rs.fatherStruct.getFather(), rs.g, rs.presId);
            generateWsActivator(rs2, enablingExp, bind);
            rs2 = null;
            break;
          }
        case Interaction:
          {
            Taskd enablingFather = enablingTask.getFather();
            // If the enabling task's father already has a structure, the activator collapses into
            // that grouping; otherwise it goes one level up, as for system tasks.
            AuiGenerationStructure str = rs.fatherStruct.searchTask(enablingFather, true);
            if (str != null)
            {
              GroupingType g2 = (GroupingType) str.getInterfaceElement();
              RecursionStruct rs2 = new RecursionStruct(rs.t, str, g2, rs.presId);
              collapseActivator(rs2, enablingTask, bind, progId);
              rs2 = null;
            }
            else
            {
              RecursionStruct rs2 = new RecursionStruct(rs.t, rs.fatherStruct.getFather(), rs.g, rs.presId);
              collapseActivator(rs2, enablingTask, bind, progId);
              rs2 = null;
            }
          }
        default:
          break;
      }
    }
    else
    {
      // A non-leaf expression that carries a task reuses that task's grouping; if none is found,
      // no activator is created.
      if (taskExp.getTask() != null)
      {
        Taskd enablingTask = taskExp.getTask();
        AuiGenerationStructure str = rs.fatherStruct.searchTask(enablingTask, true);
        if (str != null)
        {
          GroupingType g2 = (GroupingType) str.getInterfaceElement();
          ActivatorType act = new ActivatorType();
          // The id is createId(task, presentation) + "_activator_" + progId, so progId 2 gives a
          // suffix "_activator_2" and keeps several activators of one task apart.
          act.setId(createId(rs.t.getName(), rs.presId) + "_" + "activator_" + progId);
          AnnotationInfo info = new AnnotationInfo(rs.presId, bind.getOperation());
          if (info.filled)
            addAnnotationLogEntry(act.getId(), bind.getOperation());
          createWsCall(act, bind, rs.fatherStruct);
          g2.getInteractorExpressGroup().add(act);
        }
      }
      else
      {
        // A non-leaf expression with no task gets a standalone activator. It is registered as a
        // child structure, added to the current grouping and remembered in systemActivator.
        ActivatorType act = new ActivatorType();
        act.setId(createId(rs.t.getName(), rs.presId) + "_" + "activator_" + progId);
        AnnotationInfo info = new AnnotationInfo(rs.presId, bind.getOperation());
        if (info.filled)
          addAnnotationLogEntry(act.getId(), bind.getOperation());
        createWsCall(act, bind, rs.fatherStruct);
        AuiGenerationStructure struct = new AuiGenerationStructure();
        struct.setType(AuiGenerationStructure.Type.Activator);
        struct.setSourceElement(bind.getTask());
        struct.setInterfaceElement(act);
        rs.fatherStruct.addChild(struct);

        rs.g.getInteractorExpressGroup().add(act);

        this.systemActivator.put(bind.getTask(), struct);
      }
    }
  }

  /**
   * Writes one log line "id!path", where the path is the node's full repository path joined with
   * "#". With no log set, nothing is written. A write error is dropped so that it never stops
   * generation.
   */
  private void addAnnotationLogEntry(String id, ServiceNode element)
  {
    if (this.annotationLog == null)
      return;
    try
    {
      this.annotationLog.write(id);
      this.annotationLog.write("!");
      this.annotationLog.write(ServiceRepository.getServiceRepository().createFullPath(element, "#"));
      this.annotationLog.newLine();
    }
    catch (IOException ex)
    {
    }
  }

  Schema dataSchema = null;

  /**
   * Creates the interactor for one parameter, following its annotation info, and records it in
   * idMap. It returns the interactor, or null when an output belongs to a system task whose type
   * is None, because that output is not shown.
   */
  private Object applyAnnotationInfo(RecursionStruct rs, boolean isChild, String childName, AnnotationInfo info, ServiceNode parameterNode, String dataReference, boolean output, int pos)
  {
    Object toRet = null;
    String id = createId(rs.t.getName(), rs.presId);
    // The child name is appended only when it is non-empty, so an empty name reuses the parent id.
    if (isChild)
      if (childName.length() > 0)
        id = id + "_" + childName;
    if (info.filled)
      addAnnotationLogEntry(id, parameterNode);
    if (info.formCompletion != null)
      formCompletions.add(info.formCompletion);
    if (output)
    {
      if ((rs.t.getTaskCategory() != Taskd.TaskType.System) || (rs.t.getType() != Taskd.TaskCategory.None))
      {
        DescriptionType text = new DescriptionType();
        text.setId(id);
        text.setDataReference(dataReference);
        // A negative position from calculateGroupingPosition means append at the end of the
        // grouping; otherwise the element is inserted at that index.
        pos = calculateGroupingPosition(pos, rs.g);
        if (pos < 0)
          rs.g.getInteractorExpressGroup().add(text);
        else
          rs.g.getInteractorExpressGroup().add(pos, text);

        idMap.put(text.getId(),
                createAuiGenerationStructure(text, rs.t, rs.fatherStruct, AuiGenerationStructure.Type.Description, parameterNode));
        toRet = text;
      }
    }
    else
    {
      switch (info.simpleDataType)
      {
        case Enumeration:
          {
            SingleChoiceType single = new SingleChoiceType();
            toRet = single;
            single.setId(id);
            single.setDataReference(dataReference);

            pos = calculateGroupingPosition(pos, rs.g);
            if (pos < 0)
              rs.g.getInteractorExpressGroup().add(toRet);
            else
              rs.g.getInteractorExpressGroup().add(pos, toRet);

            idMap.put(single.getId(),
                    createAuiGenerationStructure(single, rs.t, rs.fatherStruct, AuiGenerationStructure.Type.SingleChoice, parameterNode));

            // Non-editable and disabled both map to enabled = false, so either flag alone disables
            // the interactor.
            if (!info.editable)
              single.setEnabled(Boolean.FALSE);
            if (!info.enabled)
              single.setEnabled(Boolean.FALSE);
            if (info.hidden)
              single.setHidden(Boolean.TRUE);

            for (String s : info.enumValues)
            {
              ChoiceElementType choice = new ChoiceElementType();
              choice.setValue(s);
              single.getChoiceElement().add(choice);
            }
            break;
          }
        case Boolean:
          {
            SingleChoiceType single = new SingleChoiceType();
            ChoiceElementType choiceElYes = new ChoiceElementType();
            ChoiceElementType choiceElNo = new ChoiceElementType();
            choiceElYes.setValue("true");
            choiceElNo.setValue("false");
            // A boolean becomes a single choice with exactly the two values "true" and "false".
            single.setCardinality(BigInteger.valueOf(2));
            single.getChoiceElement().add(choiceElYes);
            single.getChoiceElement().add(choiceElNo);

            toRet = single;
            single.setId(id);
            single.setDataReference(dataReference);

            pos = calculateGroupingPosition(pos, rs.g);
            if (pos < 0)
              rs.g.getInteractorExpressGroup().add(toRet);
            else
              rs.g.getInteractorExpressGroup().add(pos, toRet);

            idMap.put(single.getId(),
                    createAuiGenerationStructure(single, rs.t, rs.fatherStruct, AuiGenerationStructure.Type.SingleChoice, parameterNode));

            if (!info.editable)
              single.setEnabled(Boolean.FALSE);
            if (!info.enabled)
              single.setEnabled(Boolean.FALSE);
            if (info.hidden)
              single.setHidden(Boolean.TRUE);

            break;
          }
        // Parameters with no simple data type are edited as plain text, like strings.
        case String:
        case None:
          {
            TextEditType text = new TextEditType();
            toRet = text;
            text.setId(id);
            text.setDataReference(dataReference);

            pos = calculateGroupingPosition(pos, rs.g);
            if (pos < 0)
              rs.g.getInteractorExpressGroup().add(toRet);
            else
              rs.g.getInteractorExpressGroup().add(pos, toRet);

            idMap.put(text.getId(),
                    createAuiGenerationStructure(text, rs.t, rs.fatherStruct, AuiGenerationStructure.Type.TextEdit, parameterNode));

            if (!info.editable)
              text.setEnabled(Boolean.FALSE);
            if (!info.enabled)
              text.setEnabled(Boolean.FALSE);
            if (info.hidden)
              text.setHidden(Boolean.TRUE);
            if (info.defaultValue != null)
              text.setValue(info.defaultValue);
            break;
          }
        case Number:
          {
            NumericalEditFullType number = new NumericalEditFullType();
            toRet = number;
            number.setId(id);
            number.setDataReference(dataReference);

            pos = calculateGroupingPosition(pos, rs.g);
            if (pos < 0)
              rs.g.getInteractorExpressGroup().add(toRet);
            else
              rs.g.getInteractorExpressGroup().add(pos, toRet);

            idMap.put(number.getId(),
                    createAuiGenerationStructure(number, rs.t, rs.fatherStruct, AuiGenerationStructure.Type.NumericalEditFull, parameterNode));

            if (!info.editable)
              number.setEnabled(Boolean.FALSE);
            if (!info.enabled)
              number.setEnabled(Boolean.FALSE);
            if (info.hidden)
              number.setHidden(Boolean.TRUE);
            if (info.defaultValue != null)
              number.setValue(info.defaultValue);

            break;
          }
      }
      // With units, a unit selector is added after the value. It always goes at the end of the
      // grouping, whatever position the value got.
      if (info.units != null)
      {
        SingleChoiceType units = new SingleChoiceType();
        String unId = id + "_units";
        units.setId(unId);
        rs.g.getInteractorExpressGroup().add(units);

        // Hidden float element holding the value converted to the default unit; it goes into the
        // data schema only when one is set.
        Element defaultUnitValue = new Element();
        defaultUnitValue.setName(id + "_def_unit_val");
        defaultUnitValue.setType("xs:float");

        if (this.dataSchema != null)
          dataSchema.getSimpleTypeOrComplexTypeOrElement().add(defaultUnitValue);

        ActivationHandlerType valueChangeHandler = new ActivationHandlerType();
        SequenceType valueChangeSequence = new SequenceType();
        ActivationHandlerType unitChangeHandler = new ActivationHandlerType();
        SequenceType unitChangeSequence = new SequenceType();

        // Value changes convert from the selected unit into the default-unit element. A unit
        // change converts the default-unit value back into the interactor, in the newly selected
        // unit.
        valueChangeHandler.getScriptOrChangeProperty().add(valueChangeSequence);
        unitChangeHandler.getScriptOrChangeProperty().add(unitChangeSequence);

        for (AnnotationNode unitNode : info.units.getChildren())
        {
          switch (unitNode.getType())
          {
            case Unit:

              Unit unit = (Unit) unitNode.getUserObject();
              ChoiceElementType choiceElement = new ChoiceElementType();
              choiceElement.setValue(unit.getAlias());
              units.getChoiceElement().add(choiceElement);

              BinaryOperationGroup fromConversion = null;


              if (unit.getFromDefaultConversion() != null)
              {
                // The expression text is read as bytes in the platform default charset.
                InputStream fromStream = new ByteArrayInputStream(unit.getFromDefaultConversion().getExpression().getBytes());


                maria.ws.annotations.calculation.Scanner fromScanner = new maria.ws.annotations.calculation.Scanner(fromStream);
                maria.ws.annotations.calculation.Parser fromParser = new maria.ws.annotations.calculation.Parser(fromScanner);

                HashMap<String, String> idMapping = new HashMap<String, String>();
                for (AnnotationNode conversion : unitNode.getChildren())
                {
                  if (conversion.getType() == AnnotationNode.NodeType.Conversion)
                  {
                    for (AnnotationNode conversionChild : conversion.getChildren())
                    {
                      if (conversionChild.getType() == AnnotationNode.NodeType.IdMappings)
                      {
                        for (AnnotationNode mapping : conversionChild.getChildren())
                        {
                          if (mapping.getType() == AnnotationNode.NodeType.Reference)
                          {
                            // In the from-conversion, each identifier maps to the parameter's
                            // element reference, so the formula reads the value the user entered.
                            String to = getParameterElementReference((ServiceNode) mapping.getUserObject());
                            String from = (String) mapping.getAttributes().get(0);
                            idMapping.put(from, to);
                          }
                        }
                      }
                    }
                  }
                }

                fromParser.setIdentifierMap(idMapping);
                fromParser.Parse();

                fromConversion = new BinaryOperationGroup();
                fromConversion.setOperator("assing");

                BinaryOperationLiteral leftAss = new BinaryOperationLiteral();
                leftAss.setDataReference(defaultUnitValue.getName());
                fromConversion.getOperandOrOperandGroup().add(leftAss);

                fromConversion.getOperandOrOperandGroup().add(fromParser.getBinaryOperationGroup());
              }


              BinaryOperationGroup toConversion = null;

              if (unit.getToDefaultConversion() != null)
              {
                InputStream toStream = new ByteArrayInputStream(unit.getToDefaultConversion().getExpression().getBytes());

                maria.ws.annotations.calculation.Scanner toScanner = new maria.ws.annotations.calculation.Scanner(toStream);
                maria.ws.annotations.calculation.Parser toParser = new maria.ws.annotations.calculation.Parser(toScanner);

                HashMap<String, String> idMapping = new HashMap<String, String>();
                for (AnnotationNode conversion : unitNode.getChildren())
                {
                  if (conversion.getType() == AnnotationNode.NodeType.Conversion)
                  {
                    for (AnnotationNode conversionChild : conversion.getChildren())
                    {
                      if (conversionChild.getType() == AnnotationNode.NodeType.IdMappings)
                      {
                        for (AnnotationNode mapping : conversionChild.getChildren())
                        {
                          if (mapping.getType() == AnnotationNode.NodeType.Reference)
                          {
                            // In the to-conversion, every identifier maps to the default-unit
                            // element, so the formula reads the stored normalized value.
                            String to = defaultUnitValue.getName();
                            String from = (String) mapping.getAttributes().get(0);
                            idMapping.put(from, to);
                          }
                        }
                      }
                    }
                  }
                }

                toParser.setIdentifierMap(idMapping);
                toParser.Parse();

                toConversion = new BinaryOperationGroup();

                toConversion.setOperator("assing");

                BinaryOperationLiteral leftAss = new BinaryOperationLiteral();

                leftAss.setInteractorId(id);
                // A single choice exposes its value as "selectedValue"; the other interactors use
                // "value".
                if (this.idMap.get(id).getType() == AuiGenerationStructure.Type.SingleChoice)
                  leftAss.setPropertyName("selectedValue");
                else
                  leftAss.setPropertyName("value");
                toConversion.getOperandOrOperandGroup().add(leftAss);
                toConversion.getOperandOrOperandGroup().add(toParser.getBinaryOperationGroup());
              }

              // Each conversion is guarded by a check that the unit selector's selected value
              // equals this unit's alias, so only the matching unit's formula runs.
              if (fromConversion != null)
              {
                IfType ifValueChange = new IfType();
                PropertyConditionGroup valueChangeTest = new PropertyConditionGroup();
                PropertyConditionLiteral valueChangeLiteral1 = new PropertyConditionLiteral();
                valueChangeLiteral1.setInteractorId(unId);
                valueChangeLiteral1.setPropertyName("selectedValue");

                valueChangeTest.setOperator(BoolOperatorValueType.EQ);
                valueChangeTest.getConditionOrConditionGroup().add(valueChangeLiteral1);

                PropertyConditionLiteral valueChangeLiteral2 = new PropertyConditionLiteral();
                valueChangeLiteral2.setDataValue(unit.getAlias());
                valueChangeTest.getConditionOrConditionGroup().add(valueChangeLiteral2);

                ifValueChange.setConditionGroup(valueChangeTest);
                ifValueChange.setThen(new IfType.Then());
                ifValueChange.getThen().setOperation(fromConversion);

                valueChangeSequence.getStatementGroup().add(ifValueChange);
              }

              if (toConversion != null)
              {
                IfType unitValueChange = new IfType();
                PropertyConditionGroup unitChangeTest = new PropertyConditionGroup();
                PropertyConditionLiteral unitChangeLiteral1 = new PropertyConditionLiteral();

                unitChangeLiteral1.setInteractorId(unId);
                unitChangeLiteral1.setPropertyName("selectedValue");

                unitChangeTest.setOperator(BoolOperatorValueType.EQ);
                unitChangeTest.getConditionOrConditionGroup().add(unitChangeLiteral1);

                PropertyConditionLiteral unitChangeLiteral2 = new PropertyConditionLiteral();
                unitChangeLiteral2.setDataValue(unit.getAlias());
                unitChangeTest.getConditionOrConditionGroup().add(unitChangeLiteral2);


                unitValueChange.setConditionGroup(unitChangeTest);
                unitValueChange.setThen(new IfType.Then());
                unitValueChange.getThen().setOperation(toConversion);

                unitChangeSequence.getStatementGroup().add(unitValueChange);
              }

              break;
          }
        }
        // The unit-change sequence runs when the unit selector's selection changes.
        units.setEvents(new MultipleChoiceType.Events());
        units.getEvents().setSelectionChange(new ActivationEventType());
        units.getEvents().getSelectionChange().getHandler().add(unitChangeHandler);

        // The value-change handler is attached according to the interactor type. The events
        // objects are created only when absent, so handlers already present are kept.
        AuiGenerationStructure valueStructure = this.idMap.get(id);
        switch (valueStructure.getType())
        {
          case NumericalEditFull:
            NumericalEditFullType interactor = (NumericalEditFullType) valueStructure.getInterfaceElement();
            if (interactor.getEvents() == null)
              interactor.setEvents(new NumericalEditFullType.Events());
            if (interactor.getEvents().getValueChange() == null)
              interactor.getEvents().setValueChange(new ActivationEventType());
            interactor.getEvents().getValueChange().getHandler().add(valueChangeHandler);
            break;
          case SingleChoice:
            SingleChoiceType interactor2 = (SingleChoiceType) valueStructure.getInterfaceElement();
            if (interactor2.getEvents() == null)
              interactor2.setEvents(new MultipleChoiceType.Events());
            if (interactor2.getEvents().getSelectionChange() == null)
              interactor2.getEvents().setSelectionChange(new ActivationEventType());
            interactor2.getEvents().getSelectionChange().getHandler().add(valueChangeHandler);
            break;

          case TextEdit:
            TextEditType interactor3 = (TextEditType) valueStructure.getInterfaceElement();
            if (interactor3.getEvents() == null)
              interactor3.setEvents(new NumericalEditFullType.Events());
            if (interactor3.getEvents().getValueChange() == null)
              interactor3.getEvents().setValueChange(new ActivationEventType());
            interactor3.getEvents().getValueChange().getHandler().add(valueChangeHandler);
            break;
        }
      }
    }

    // The interactor is queued for validation when it has non-empty validation rules, a mandatory
    // flag or a format.
    if (((info.validation != null) && !info.validation.isEmpty()) || (info.mandatory != null) || (info.format != null))
    {
      AuiGenerationStructure currentStruct = this.idMap.get(id);
      this.validationElements.add(currentStruct);
    }

    if (info.appearance != null)
    {
      // Appearance changes are applied later, against the structure registered under this id.
      appearanceChange.add(new Pair<AuiGenerationStructure, AnnotationNode>(this.idMap.get(id), info.appearance));
    }

    return toRet;
  }
}
