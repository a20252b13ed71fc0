package COM.elrolix.fmeserver;

/**
 * Constants shared by engine assignment rules and their evaluator. The rule code spells its
 * property prefixes out, so no member is needed here yet.
 */
public interface IFMEEngineAssignRuleConstants
{
}
