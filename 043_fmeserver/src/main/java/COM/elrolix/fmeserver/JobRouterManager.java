package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEJobRouterTag;
import COM.elrolix.fmeserver.api.FMEJobRouterTagType;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEJobRouterTag;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.fmeserver.jobs.JobTagProp;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

public class JobRouterManager extends ManagerBase implements IFMEServerInternalConstants, IJobRouterManager {
  private static final String kDefIllegTagNameCharacters = ",:";

  /**
   * Listing, counting and per-engine tag counts see only STANDARD tags, so stream tags are hidden
   * from them. getAllTagNames passes null and sees every type.
   */
  private static final List<String> kReadableTagTypes = Collections.singletonList(FMEJobRouterTagType.STANDARD.toString());

  public JobRouterManager(FMEServerDBConnectionPool db, MessageLogger messageLogger, IFMEResourceBundle resourceBundle) {
    super(db, messageLogger, resourceBundle);
  }

  private void checkRepositoryAssignments(IFMEJobRouterTag tag) throws SQLException, FMEServerException {
    // Repositories are not supported for stream tags.
    if(tag.getType() == FMEJobRouterTagType.STREAM && !tag.getRepositoryAssociations().isEmpty()){
      throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
              resBundle_.getMessage(409218));
    }

    // Check to make sure the repositories exist.
    for (String reposName : tag.getRepositoryAssociations()) {
      if (!db_.getRepositoryExists(reposName)) {
        throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
            resBundle_.getMessage(403414, reposName));
      }
    }
  }

  private void checkEngineAssignments(IFMEJobRouterTag tag) throws FMEServerException {
    // Null or empty engine names are rejected, but the existence of engines is not checked.
    for (String engineName : tag.getEngineAssociations()) {
      if (StringUtils.isEmpty(engineName)) {
        throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                resBundle_.getMessage(409232));
      }
    }
  }

  private void ensureLegalTagName(String tagName) throws FMEServerException {
    // Not allowed: , :  that is properties delimited characters
    // Not allowed: illegal characters by FMEServerUtils.isLegalName
    if (tagName == null || tagName.contains(",") || tagName.contains(":") || !FMEServerUtils.isLegalName(tagName)) {
      throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
              resBundle_.getMessage(403479, tagName, "\\/:*?\"<>|&='+%#" + kDefIllegTagNameCharacters));
    }
    // A leading underscore has its own error, separate from the illegal-character error.
    if (tagName.startsWith("_")) {
      throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
              resBundle_.getMessage(403492, tagName, "_"));
    }

  }

  private void ensureLegalPriority(int priority) throws FMEServerException {
    // The valid range is 1 to 10 inclusive, so 0 and 11 are rejected.
    if (priority < 1 || priority > 10) {
      throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
              resBundle_.getMessage(409215, priority));
    }
  }

  @Override
  public void addTag(IFMEJobRouterTag tag) throws FMEServerException {
    ensureLegalTagName(tag.getName());
    ensureLegalPriority(tag.getPriority());
    addTagHelper(tag);
  }

  @Override
  public void importAddTag(IFMEJobRouterTag tag) throws FMEServerException {
    ensureLegalPriority(tag.getPriority());
    addTagHelper(tag);
  }

  private void addTagHelper(IFMEJobRouterTag tag) throws FMEServerException {
    String tagName = tag.getName();

    execute(() -> {
      String tagDescription = tag.getDescription();
      int priority = tag.getPriority();
      FMEJobRouterTagType type = tag.getType();

      // Duplicate names are rejected with CONFLICT before any repository or engine check.
      if (tagExistsHelper(tagName)) {
        throw new FMEServerException(FMEServerException.FMEServerExceptionType.CONFLICT,
          resBundle_.getMessage(409201, tagName));
      }

      checkRepositoryAssignments(tag);
      checkEngineAssignments(tag);

      List<String> repositories = formatNoDuplicates(tag.getRepositoryAssociations());
      List<String> engines = formatNoDuplicates(tag.getEngineAssociations());

      // move assigned repositories from other repository job routing rules to this tag
      removeRepositoryFromRepositoryRules(repositories);
      // The tag row must exist before the next two calls, because both resolve the tag id by name
      // and throw NOT_FOUND without it.
      db_.insertTag(tagName, tagDescription, priority, type);
      // Engines are linked through a NAME rule here whatever the tag type. updateTag chooses the
      // rule type from the tag type instead.
      setEngineAssignmentNameRule(tagName, tagName, engines);
      setJobRoutingRepositoryRule(tagName, tagName, repositories); // add job routing rules for repositories

    });
  }

  /**
   * Keeps the first occurrence and the original order. Example: [a,b,a] becomes [a,b].
   */
  private List<String> formatNoDuplicates(List<String> parms) {
    List<String> noDuplicates = new ArrayList<>();
    for (String parm : parms) {
      if (!noDuplicates.contains(parm)) {
        noDuplicates.add(parm);
      }
    }
    return noDuplicates;
  }


  @Override
  public boolean removeTag(String tagName, boolean canRemoveStreamTag, boolean assignRepoEngineToDefaultTag) throws FMEServerException {
    // The tag is read before any deletion so its repository and engine lists remain usable after
    // the row is removed. Stream tags are removable only when canRemoveStreamTag is set.
    IFMEJobRouterTag tag = execute(() -> {
      if (!tagExistsHelper(tagName)) {
        throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
          resBundle_.getMessage(409203, tagName));
      }
      IFMEJobRouterTag jrTag = getJobRouterTagFromTagName(tagName);
      if(jrTag.getType().equals(FMEJobRouterTagType.STREAM) && !canRemoveStreamTag){
        throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                resBundle_.getMessage(409217));
      }
      return jrTag;
    });

    // All repositories of the removed tag join the default tag's existing ones. Engines join only
    // if they would otherwise have no tag.
    if (assignRepoEngineToDefaultTag) {
      execute(() -> {
        // for any repositories or engines that were assigned to this tag,
        // make sure they are assigned to the default tag.
        String defaultTagName = getDefaultTagName();
        // assign repositories to default tag
        List<String> repositoriesAddToDefaultTag = new ArrayList<>(tag.getRepositoryAssociations());
        repositoriesAddToDefaultTag.addAll(getLinkedAssignedRepositories(defaultTagName)); // existing default tag assignments
        setJobRoutingRepositoryRule(defaultTagName, defaultTagName, formatNoDuplicates(repositoriesAddToDefaultTag));

        // assign engines to default tag
        List<String> enginesAddToDefaultTag = new ArrayList<>();
        for (String engine : tag.getEngineAssociations()) {
          // The tag row still exists, so the count includes this tag, and 1 means no other
          // STANDARD tag holds the engine. Engines still on another tag are not moved to the
          // default.
          if (getNumTagsForEngineHelper(engine) == 1) {  // before we delete this tag, if this engine is only assigned to this tag, we need to assign it to the default tag
            enginesAddToDefaultTag.add(engine);
          }
        }
        enginesAddToDefaultTag.addAll(getLinkedAssignedEngines(defaultTagName));
        setEngineAssignmentNameRule(defaultTagName, defaultTagName, formatNoDuplicates(enginesAddToDefaultTag));

      });

      // Linked rules are deleted while the tag row still exists, because getIdForTagByName throws
      // NOT_FOUND once the tag is gone. Without assignRepoEngineToDefaultTag they are not deleted
      // here.
      execute(() -> {
        // get and delete engine assignment and job routing rules assigned to the tag that was removed
        long tagId = getIdForTagByName(tagName);

        try (ResultSet rs = db_.getLegacyEngineAssignRuleIdByTagId(tagId)) {
          if (rs.next()){
            UUID id = db_.getUuid(rs, 1);
            db_.deleteEngineAssignRuleById(id);
          }
        }

        try (ResultSet rs = db_.getLegacyJobRouteRuleIdByTagId(tagId)) {
          if (rs.next()){
            UUID id = db_.getUuid(rs, 1);
            db_.deleteJobRouteRuleById(id);
          }
        }
      });
    }
    // Only after the tag row is gone can the two passes below find rules left without a queue.
    boolean success = execute(() -> db_.removeTagByName(tagName));
    execute(this::disableJobRouteRulesWithNoQueue);

    execute(() -> disableEngineAssignRulesWithNoQueue(tagName));

    return success;
  }

  @Override
  public boolean tagExists(String name) throws FMEServerException {
    return execute(() -> tagExistsHelper(name));
  }

  private boolean tagExistsHelper(String name) throws SQLException {
    try (ResultSet rs = db_.getTagIdByName(name)) {
      return rs.next();
    }
  }

  @Override
  public IFMEJobRouterTag getTagByName(String name) throws FMEServerException {
    return execute(() -> {
      if (!tagExistsHelper(name)) {
        throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
          resBundle_.getMessage(409203, name));
      }
      return getJobRouterTagFromTagName(name);
    });
  }

  @Override
  public IFMEJobRouterTag getDefaultTag() throws FMEServerException {
    // Returns null when no default tag is stored; the tag is marked as default explicitly.
    return execute(() -> {
      FMEJobRouterTag tag = null;
      try (ResultSet rs = db_.getDefaultTag()) {
        if (rs.next()) {
          String tagname = rs.getString(1);
          String description = rs.getString(2);
          int priority = rs.getInt(3);
          FMEJobRouterTagType tagType = FMEJobRouterTagType.fromInteger(rs.getInt(4));
          List<String> reposAssociations = getAssignedRepositories(tagname);
          List<String> engineAssociations = getAssignedEngines(tagname);
          tag = new FMEJobRouterTag(tagname, description, engineAssociations, reposAssociations, priority, tagType);
          tag.setDefaultTag(true);
        }
      }
      return tag;
    });
  }

  @Override
  public List<IFMEJobRouterTag> getTags(Long offset, Long limit, String engine, String repository) throws FMEServerException {
    return execute(() -> {
      if (repository != null) {
        checkRepositoryExists(repository);
      }

      List<IFMEJobRouterTag> tags = new ArrayList<>();

      try (ResultSet rsTags = db_.getAllTags(kReadableTagTypes)) {
        while (rsTags.next()) {
          IFMEJobRouterTag tag = getJobRouterTagFromTagName(rsTags.getString(1));
          if (filterOkay(tag, engine, repository)) {
            tags.add(tag);
          }
        }
      }

      List<IFMEJobRouterTag> limitedTags = new ArrayList<>();
      int numLimitedTags = 0;
      // Offset and limit apply in memory after filtering. Example: with 7 matching tags, offset 5
      // and limit 10 return the tags at positions 5 and 6.
      for (int i = offset.intValue(); i < tags.size(); i++) {
        limitedTags.add(tags.get(i));
        numLimitedTags++;
        if (numLimitedTags >= limit) {
          break;
        }
      }
      return limitedTags;
    });
  }

  private boolean filterOkay(IFMEJobRouterTag tag, String engine, String repository) {
    boolean engineFilterOkay = true;
    boolean repositoryFilterOkay = true;
    // A null filter matches every tag, and both filters must match.
    if (engine != null) {
      engineFilterOkay = tag.getEngineAssociations().contains(engine);
    }

    if (repository != null) {
      repositoryFilterOkay = tag.getRepositoryAssociations().contains(repository);
    }

    return engineFilterOkay && repositoryFilterOkay;
  }

  @Override
  public List<IFMEJobRouterTag> getAllTags(String engine, String repository) throws FMEServerException {
    return execute(() -> {
      if (repository != null) {
        checkRepositoryExists(repository);
      }

      List<IFMEJobRouterTag> tags = new ArrayList<>();

      try (ResultSet rsTags = db_.getAllTags(kReadableTagTypes)) {
        while (rsTags.next()) {
          IFMEJobRouterTag tag = getJobRouterTagFromTagName(rsTags.getString(1));
          if (filterOkay(tag, engine, repository)) {
            tags.add(tag);
          }
        }
      }
      return tags;
    });
  }

  @Override
  public List<IFMEJobRouterTag> getAllTagSummaries() throws FMEServerException {
    return execute(() -> {
      List<IFMEJobRouterTag> tags = new ArrayList<>();

      try (ResultSet rsTags = db_.getAllTags(kReadableTagTypes)) {
        while (rsTags.next()) {
          IFMEJobRouterTag tag = getJobRouterTagFromTagName(rsTags.getString(1), true);
          tags.add(tag);
        }
      }

      return tags;
    });
  }

  @Override
  public long getNumTags(String engine, String repository) throws FMEServerException {
    return execute(() -> {
      // With no filter the count comes from one query; a missing row raises an error. With a
      // filter, every STANDARD tag is loaded and tested.
      if (engine == null && repository == null) {
        try (ResultSet rs = db_.getNumTags(kReadableTagTypes)) {
          if (rs.next()) {
            return rs.getLong(1);
          }
          throw new FMEServerException(resBundle_.getMessage(409206));
        }
      } else {
        long numTags = 0;
        try (ResultSet rsTags = db_.getAllTags(kReadableTagTypes)) {
          while (rsTags.next()) {
            IFMEJobRouterTag tag = getJobRouterTagFromTagName(rsTags.getString(1));
            if (filterOkay(tag, engine, repository)) {
              numTags++;
            }
          }
        }
        return numTags;
      }
    });
  }

  @Override
  public JobRouterDelta updateTag(IFMEJobRouterTag tag, boolean alwaysAddToDefaultTag, boolean assignRepoEngineToDefaultTag) throws FMEServerException {
    String tagName = tag.getName();
    ensureLegalTagName(tagName);
    ensureLegalPriority(tag.getPriority());

    // The delta is taken before any write, against the tag as it is stored, and includes the
    // current default tag name, which may be null.
    JobRouterDelta delta = execute(() -> {
      if (!tagExistsHelper(tagName)) {
        throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
          resBundle_.getMessage(409203, tagName));
      }

      checkRepositoryAssignments(tag);
      checkEngineAssignments(tag);

      JobRouterDelta computeDelta = new JobRouterDelta();
      computeDeltas(computeDelta, tagName, tag);
      computeDelta.defaultTagName = getDefaultTagName();
      return computeDelta;
    });

    // Description and priority are always written. Associations change only when
    // assignRepoEngineToDefaultTag is set.
    execute(() -> db_.updateTagDescriptionPriority(getIdForTagByName(tagName), tag.getDescription(), tag.getPriority()));

    if(assignRepoEngineToDefaultTag) {
      // for any repositories or engines that were assigned to this tag but aren't anymore,
      // make sure they are assigned to the default tag.
      execute(() -> {
        List<String> enginesToAddToDefault = new ArrayList<>();
        for (String engine : delta.enginesToRemoveFromTag) {
          // The count runs before the edit, so it still includes this tag. A count of 1 means the
          // engine would be left with no tag once it is removed here. The count covers only
          // STANDARD tags.
          if (getNumTagsForEngineHelper(engine) == 1) {  // before we edit this tag, if this engine is only assigned to this tag, we need to assign it to the default tag
            // When the default tag itself is edited, a removed engine is put back on it only if
            // alwaysAddToDefaultTag is set. Otherwise the removal stands.
            if (!tagName.equals(delta.defaultTagName)) { // and we are not editing the default tag itself
              enginesToAddToDefault.add(engine);
            } else {  // we are editing the default tag
              if (alwaysAddToDefaultTag) {  // user wishes to always add engines to default tag
                enginesToAddToDefault.add(engine);
              }
            }
          }
        }
        delta.enginesToAddToDefault = enginesToAddToDefault;
      });

      execute(() -> {
        // assign repositories to default tag
        List<String> repositoriesAddToDefaultTag = new ArrayList<>(delta.reposToAddToDefault);  // Ones that were in the tag before the update but aren't anymore
        repositoriesAddToDefaultTag.addAll(getLinkedAssignedRepositories(delta.defaultTagName));   // existing default tag assignments

        setJobRoutingRepositoryRule(delta.defaultTagName, delta.defaultTagName, formatNoDuplicates(repositoriesAddToDefaultTag));

        // assign engines to default tag
        List<String> enginesAddToDefaultTag = new ArrayList<>(delta.enginesToAddToDefault);

        enginesAddToDefaultTag.addAll(getLinkedAssignedEngines(delta.defaultTagName));
        setEngineAssignmentNameRule(delta.defaultTagName, delta.defaultTagName, formatNoDuplicates(enginesAddToDefaultTag));
      });

      // assign repositories to this tag
      List<String> repositories = formatNoDuplicates(tag.getRepositoryAssociations());
      // This must run after the default tag's rule is rewritten. Repositories now claimed by this
      // tag are then stripped from the default tag's rule and from every other repository rule, so
      // each repository stays in only one rule. This tag's own rule is stripped too and rebuilt on
      // the next line.
      execute(() -> {
        removeRepositoryFromRepositoryRules(repositories);
        setJobRoutingRepositoryRule(tagName, tagName, repositories);
      });

      // assign engines to the tag - first remove engines - including ID rules - from the former engine tag, and then link to this tag.
      List<String> engines = formatNoDuplicates(tag.getEngineAssociations());
      // A stream tag gets a STREAM rule and a standard tag gets a NAME rule.
      FMEEngineAssignRuleType ruleType = tag.getType() == FMEJobRouterTagType.STANDARD ? FMEEngineAssignRuleType.NAME : FMEEngineAssignRuleType.STREAM;
      execute(() -> setEngineAssignmentRule(tagName, tagName, ruleType, engines));

      execute(() -> {
        // if it's a stream tag, then redo engine list.
        if (tag.getType() == FMEJobRouterTagType.STREAM) {
          // Stream tags also keep an engine-instance list, which is rebuilt wholesale from the new
          // engines.
          long tagId = getIdForTagByName(tagName);
          db_.deleteEnginesForTagById(tagId);
          for (String engine : engines) {
            db_.insertEngineInstanceForTag(tagId, engine);
          }
        }
      });

      // remove any other rules that refer to this queue (on repository and engine tables).
      execute(() -> {
        // Repository rules for this queue other than its linked rule are deleted, so the linked
        // rule is the only repository source for the tag.
        removeFromOtherRepositoryRules(tagName);
      });

      execute(() -> {
        // Shared engine rules only lose this queue; a rule whose only queue is this one is
        // deleted.
        removeFromOtherEngineRules(tagName);
      });
    }

    return delta;
  }

  @Override
  public void importUpdateTag(IFMEJobRouterTag tag)throws FMEServerException {
    // Imports always move orphaned engines and repositories to the default tag, even when the
    // default tag itself is updated. Unlike importAddTag, the name is validated.
    updateTag(tag, true, true);
  }


  /**
   * Reads only the tag's linked rule and only if it is a NAME or STREAM rule. Otherwise it returns
   * an empty list.
   */
  private List<String> getLinkedAssignedEngines(String tagName) throws SQLException, FMEServerException {
    try (ResultSet rsId = db_.getLegacyEngineAssignRuleIdByTagId(getIdForTagByName(tagName))) {
      if (rsId.next()) {
        UUID id = db_.getUuid(rsId, 1);
        try (ResultSet rsRules = db_.getEngineAssignRuleById(id)) {
          if (rsRules.next()) {
            FMEEngineAssignRuleType type = FMEEngineAssignRuleType.convertType(rsRules.getInt(3));
            if (type == FMEEngineAssignRuleType.NAME || type == FMEEngineAssignRuleType.STREAM) {
              return QueueControlUtils.decodeEngineNameRule(rsRules.getString(4));
            }
          }
        }
      }
    }

    return new ArrayList<>();
  }

  /**
   * This is the union of all enabled NAME and STREAM rules of the tag, deduplicated in first-seen
   * order.
   */
  private List<String> getAssignedEngines(String tagName) throws SQLException, FMEServerException {
    List<String> assignedEngines = new ArrayList<>();

    try (ResultSet rsRules = db_.getEngineAssignNameOrStreamRulesEnabledByTagId(getIdForTagByName(tagName))) {
      while (rsRules.next()) {
        List<String> decodedEngineNames = QueueControlUtils.decodeEngineNameRule(rsRules.getString(4));
        for (String decodedEngineName : decodedEngineNames) {
          if (!assignedEngines.contains(decodedEngineName)) {
            assignedEngines.add(decodedEngineName);
          }
        }
      }
    }

    return assignedEngines;
  }

  @Override
  public List<String> getAllTagNames() throws FMEServerException {
    return execute(() -> {
      List<String> tagNames = new ArrayList<>();

      try (ResultSet rsAllTags = db_.getAllTags(null)) {
        while (rsAllTags.next()) {
          String tagName = rsAllTags.getString(1);
          tagNames.add(tagName);
        }
      }

      return tagNames;
    });
  }

  @Override
  public void removeTagsForEngineInstance(String engine) throws FMEServerException {
    execute(() -> db_.deleteEngineTagByEngineName(engine));
  }

  @Override
  public List<FMEJobRoutingRule> getAllJobRoutingRules() throws FMEServerException {
    return execute(() -> {
      List<FMEJobRoutingRule> rules = new ArrayList<>();

      try (ResultSet rs = db_.getAllJobRouteRules()) {
        while (rs.next()) {
          rules.add(getJobRoutingRuleHelper(rs));
        }
      }

      return rules;
    });
  }

  private FMEJobRoutingRule getJobRoutingRuleHelper(ResultSet rs) throws SQLException {
    return new FMEJobRoutingRule(db_.getUuid(rs, 1), rs.getString(2),
      FMEJobRoutingRuleType.convertType(rs.getInt(3)), rs.getString(4), rs.getString(5), rs.getLong(6), rs.getBoolean(7));
  }

  @Override
  public boolean jobRoutingRuleExists(UUID id) throws FMEServerException {
    return execute(() -> jobRoutingRuleExistsHelper(id));
  }

  private boolean jobRoutingRuleExistsHelper(UUID id) throws SQLException {
    try (ResultSet rs = db_.getJobRouteRuleById(id)) {
      return rs.next();
    }
  }

  @Override
  public void importAddJobRoutingRule(FMEJobRoutingRule rule) throws FMEServerException {
    execute(() -> {
      if (jobRoutingRuleExistsHelper(rule.getID())) {
        throw new FMEServerException(FMEServerException.FMEServerExceptionType.CONFLICT,
          resBundle_.getMessage(409228, rule.getName()));
      }

      // The queue is resolved first, so an unknown queue throws NOT_FOUND before any rule is
      // changed.
      long queueID = getIdForTagByName(rule.getQueue());
      // Repositories in the imported rule are removed from existing repository rules, keeping each
      // repository in one rule.
      removeRepositoryFromRepositoryRules(QueueControlUtils.decodeRepositoryRule(rule.getRule()));
      db_.insertJobRouteRule(rule.getID(), rule.getName(), rule.getType().asInteger(), rule.getRule(), queueID, rule.isEnabled());
    });
  }

  @Override
  public void importUpdateJobRoutingRule(FMEJobRoutingRule rule) throws FMEServerException {
    execute(() -> {
      if (!jobRoutingRuleExistsHelper(rule.getID())) {
        throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
          resBundle_.getMessage(409229, rule.getName()));
      }

      long queueID = getIdForTagByName(rule.getQueue());
      removeRepositoryFromRepositoryRules(QueueControlUtils.decodeRepositoryRule(rule.getRule()));
      db_.updateJobRouteRule(rule.getID(), rule.getName(), rule.getType().asInteger(), rule.getRule(), queueID, rule.isEnabled());
    });
  }

  @Override
  public List<FMEEngineAssignRule> getAllEngineAssignRulesWithoutStreamType() throws FMEServerException {
    return execute(() -> {
      List<FMEEngineAssignRule> rules = new ArrayList<>();

      try (ResultSet rs = db_.getAllEngineAssignRulesNoStreams()) {
        while (rs.next()) {
          FMEEngineAssignRule rule = getEngineAssignRuleHelper(rs);
          rule.setQueues(getEngineAssignRuleQueuesHelper(rule.getID()));
          rules.add(rule);
        }
      }

      return rules;
    });
  }

  private FMEEngineAssignRule getEngineAssignRuleHelper(ResultSet rs) throws SQLException {
    return new FMEEngineAssignRule(db_.getUuid(rs, 1), rs.getString(2),
      FMEEngineAssignRuleType.convertType(rs.getInt(3)), rs.getString(4), rs.getBoolean(5));
  }

  private List<String> getEngineAssignRuleQueuesHelper(UUID ruleID) throws SQLException {
    List<String> queues = new ArrayList<>();

    try (ResultSet rs = db_.getEngineAssignRuleQueuesById(ruleID)) {
      while (rs.next()) {
        queues.add(rs.getString(1));
      }
    }

    return queues;
  }

  @Override
  public boolean engineAssignRuleExists(UUID id) throws FMEServerException {
    return execute(() -> engineAssignRuleExistsHelper(id));
  }

  @Override
  public void importAddEngineAssignRule(FMEEngineAssignRule rule) throws FMEServerException {
    execute(() -> {
      if (engineAssignRuleExistsHelper(rule.getID())) {
        throw new FMEServerException(FMEServerException.FMEServerExceptionType.CONFLICT,
          resBundle_.getMessage(409230, rule.getName()));
      }

      // All queues are checked before the rule row is inserted, so an unknown queue leaves nothing
      // half written.
      ensureQueuesExist(rule.getQueues());
      db_.insertEngineAssignRule(rule.getID(), rule.getName(), rule.getType().asInteger(), rule.getRule(), rule.isEnabled());
      addQueuesToEngineAssignRule(rule.getID(), rule.getQueues());
    });
  }

  private void ensureQueuesExist(List<String> queues) throws SQLException, FMEServerException {
    for (String queue : queues) {
      if (!tagExistsHelper(queue)) {
        throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
          resBundle_.getMessage(409203, queue));
      }
    }
  }

  private void addQueuesToEngineAssignRule(UUID ruleID, List<String> queues) throws SQLException {
    for (String queue : queues) {
      db_.insertEngineAssignRuleQueue(ruleID, queue);
    }
  }

  @Override
  public List<String> getEngineAssignRuleProperties() throws FMEServerException {
    return execute(() -> {
      List<String> properties = new ArrayList<>();

      try (ResultSet rs = db_.getAllEngineAssignRuleProperties()) {
        while (rs.next()) {
          properties.add(rs.getString(1));
        }
      }

      return properties;
    });
  }

  @Override
  public boolean engineAssignRulePropertyExists(String name) throws FMEServerException {
    return execute(() -> engineAssignRulePropertyExistsHelper(name));
  }

  private boolean engineAssignRulePropertyExistsHelper(String name) throws SQLException {
    try (ResultSet rs = db_.getEngineAssignRulePropertyByName(name)) {
      return rs.next();
    }
  }

  @Override
  public void addEngineAssignRuleProperty(String name) throws FMEServerException {
    execute(() -> {
      if (engineAssignRulePropertyExistsHelper(name)) {
        throw new FMEServerException(FMEServerException.FMEServerExceptionType.CONFLICT,
          resBundle_.getMessage(409234, name));
      }

      db_.insertEngineAssignRuleProperty(name);
    });
  }

  @Override
  public void importUpdateEngineAssignRule(FMEEngineAssignRule rule) throws FMEServerException {
    execute(() -> {
      if (!engineAssignRuleExistsHelper(rule.getID())) {
        throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
          resBundle_.getMessage(409231, rule.getName()));
      }

      ensureQueuesExist(rule.getQueues());
      db_.updateEngineAssignRule(rule.getID(), rule.getName(), rule.getType().asInteger(), rule.getRule(), rule.isEnabled());
      // Queue links are replaced wholesale, not merged.
      db_.deleteEngineAssignRuleQueue(rule.getID());
      addQueuesToEngineAssignRule(rule.getID(), rule.getQueues());
    });
  }

  @Override
  public boolean assignEngineExclusivelyToTag(String tagName, String engineName) throws FMEServerException {
    return execute(() -> {
      if (!tagExistsHelper(tagName)) {
        throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
          resBundle_.getMessage(409203, tagName));
      }

      // remove from NAME engine assignment rules.
      removeEngineFromEngineNameRules(Collections.singletonList(engineName));

      // add an assignment rule, using the same name as the queue (or tag)
      // Engine tags are now supposed to be stream tags.
      List<String> engines = getLinkedAssignedEngines(tagName);
      if (!engines.contains(engineName)) {
        engines.add(engineName);
      }
      // The tag's linked rule becomes a STREAM rule holding its previous engines plus this one.
      setEngineAssignmentRule(tagName, tagName, FMEEngineAssignRuleType.STREAM, engines);
      // remove from any old engine tags
      db_.deleteEngineTagByEngineName(engineName);
      // and add the edit engine tag.
      long tagId = getIdForTagByName(tagName);
      return db_.insertEngineInstanceForTag(tagId, engineName);
    });
  }

  @Override
  public IJobRouterManager.EnvTagState addEnvTagIfNotExist(JobTagProp jobTagProp) throws FMEServerException {
    final String tagName = jobTagProp.getName();
    return execute(() -> {
      try (ResultSet rs = db_.getTagByName(tagName)) {
        if(rs.next()) {
          // Column 5 holds the tag type. Any existing tag is reported as it is and never modified.
          FMEJobRouterTagType tagType = FMEJobRouterTagType.fromInteger(rs.getInt(5));
          return tagType == FMEJobRouterTagType.STREAM ? EnvTagState.STREAM_EXISTS : EnvTagState.STANDARD_EXISTS;
        }
      }

      // there is no such tag in db. Create a new standard tag.
      return db_.insertTag(tagName, "", jobTagProp.getPriority(), FMEJobRouterTagType.STANDARD)? EnvTagState.STANDARD_CREATED : EnvTagState.STANDARD_EXISTS;
    });
  }

  private void removeRepositoryFromRepositoryRules(List<String> repositoryNames) throws SQLException {
    if (repositoryNames == null || repositoryNames.isEmpty()) return;

    try (ResultSet rs = db_.getJobRouteRules(FMEJobRoutingRuleType.REPOSITORY.asInteger())) {
      while (rs.next()) {
        // for every record check if given repository list exists or not, if exists, remove it and update routing rule table
        FMEJobRoutingRule rule = getJobRoutingRuleHelper(rs);
        List<String> repositories = QueueControlUtils.decodeRepositoryRule(rule.getRule());
        // Only rules that actually contained a listed repository are rewritten. Example: [a,b,c]
        // minus [b] becomes [a,c]. Minus [a,b,c] it becomes empty, and an enabled rule is then
        // disabled but kept.
        if (repositories.removeAll(repositoryNames)) {
          db_.updateJobRouteRuleExp(QueueControlUtils.encodeRepositoryRule(repositories), rule.getID());
          if (rule.isEnabled() && repositories.size() == 0) {
            db_.updateJobRouteRuleIsEnabled(false, rule.getID());
          }
        }
      }
    }
  }

  private void removeFromOtherRepositoryRules(String queue) throws SQLException, FMEServerException {
    long tagId = getIdForTagByName(queue);
    UUID existingId = getLegacyJobRouteRuleId(tagId);
    try (ResultSet rs = db_.getJobRouteRules(FMEJobRoutingRuleType.REPOSITORY.asInteger())) {
      while (rs.next()) {
        // delete every repository rule for this queue other than the tag's own linked rule
        FMEJobRoutingRule rule = getJobRoutingRuleHelper(rs);
        // If the tag has no linked rule, every repository rule for the queue is deleted.
        if (queue.equals(rule.getQueue()) && (existingId == null || !existingId.equals(rule.getID()))) {
          db_.deleteJobRouteRuleById(rule.getID());
        }
      }
    }
  }

  private void removeFromOtherEngineRules(String queue) throws SQLException, FMEServerException {
    long tagId = getIdForTagByName(queue);
    UUID existingId = getLegacyEngineAssignRuleId(tagId);
    try (ResultSet rs = db_.getEngineAssignNameRulesByTagId(tagId)) {
      while (rs.next()) {
        // for every rule other than the tag's own linked rule, unlink this queue, or delete the rule if it has no other queue

        FMEEngineAssignRule rule = getEngineAssignRuleHelper(rs);
        rule.setQueues(getEngineAssignRuleQueuesHelper(rule.getID()));
        // The tag's own linked rule is kept, as setEngineAssignmentRule has just written it.
        if (existingId != null && existingId.equals(rule.getID())) {
          continue;
        }

        // A rule that still serves other queues only loses this queue; a rule serving just this
        // queue is deleted.
        if (rule.getQueues().size() > 1) {
          db_.deleteEngineAssignRuleQueue(rule.getID(), tagId);
        } else {
          db_.deleteEngineAssignRuleById(rule.getID());
        }
      }
    }
  }

  private void removeEngineFromEngineNameRules(List<String> engineNames) throws SQLException {
    if (engineNames == null || engineNames.isEmpty()) {
      return;
    }

    try (ResultSet rs = db_.getEngineAssignRules(FMEEngineAssignRuleType.NAME.asInteger())) {
      while (rs.next()) {
        // for every record check if given engine list exists or not, if exists, remove it and update engine assignment rule table
        UUID id = db_.getUuid(rs, 1);
        String rule = rs.getString(4);
        boolean enabled = rs.getBoolean(5);

        List<String> engines = QueueControlUtils.decodeEngineNameRule(rule);
        // Only NAME rules are touched; STREAM rules keep the engine.
        if (engines.removeAll(engineNames)) {
          // also disable this rule once it is empty
          db_.updateEngineAssignRuleExp(QueueControlUtils.encodeEngineNameRule(engines), id);
          if (enabled && engines.size() == 0) {
            db_.updateEngineAssignRuleIsEnabled(false, id);
          }
        }
      }
    }
  }

  public void removeRepositoryFromRepositoryRules(String repositoryName) throws FMEServerException {
    execute(() -> removeRepositoryFromRepositoryRules(Collections.singletonList(repositoryName)));
  }

  private void disableJobRouteRulesWithNoQueue() throws SQLException {
    try (ResultSet rs = db_.getJobRouteRulesEnabled()) {
      while (rs.next()) {
        UUID id = db_.getUuid(rs, 1);
        String queue = rs.getString(5);
        // An enabled rule with an empty queue column is disabled rather than deleted.
        if (StringUtils.isEmpty(queue)) {
          db_.updateJobRouteRuleIsEnabled(false, id);
        }
      }
    }
  }

  private void disableEngineAssignRulesWithNoQueue(String deletedQueue) throws SQLException {
    try (ResultSet rs = db_.getEngineAssignRulesEnabled()) {
      while (rs.next()) {
        UUID id = db_.getUuid(rs, 1);
        FMEEngineAssignRuleType type = FMEEngineAssignRuleType.convertType(rs.getInt(3));
        String rule = rs.getString(4);

        // A rule is disabled if it is a queued-jobs rule for the deleted queue, or if no queue is
        // linked to it any more.
        if (FMEEngineRuleEvaluator.isQueuedJobsEngineRule(type, rule, deletedQueue)) {
          db_.updateEngineAssignRuleIsEnabled(false, id);
        } else {
          try (ResultSet rsQueues = db_.getEngineAssignRuleQueuesById(id)) {
            if (!rsQueues.next()) {
              db_.updateEngineAssignRuleIsEnabled(false, id);
            }
          }
        }
      }
    }
  }

  private void setJobRoutingRepositoryRule(String queue, String ruleName, List<String> repositories) throws SQLException, FMEServerException {
    setJobRoutingRule(queue, ruleName, FMEJobRoutingRuleType.REPOSITORY, repositories);
  }

  /**
   * Obtains the ID of the routing rule linked to the given tag.
   *
   * @param tagId the tag for which we are finding the linked routing rule ID
   * @return the UUID of the linked rule if one is found, or null if none is linked.
   */
  private UUID getLegacyJobRouteRuleId(long tagId) throws SQLException {
    try (ResultSet rsId = db_.getLegacyJobRouteRuleIdByTagId(tagId)) {
      if (rsId.next()) {
        return db_.getUuid(rsId, 1);
      }
    }

    return null;
  }

  /**
   * The {@link FMEJobRoutingRule} all have an ordering ID that dictates the order in which routing rules are evaluated.
   * This method finds that ID if the job route rule with the supplied ID exists in the system.
   *
   * @param id the ID of the routing rule
   * @return the unique integral ID for ordering the routing rule, or null if the rule with given id doesn't exist
   */
  private Long getJobRouteRuleOrderId(UUID id) throws SQLException {
    try (ResultSet rsRule = db_.getJobRouteRuleById(id)) {
      if (rsRule.next()) {
        return rsRule.getLong(6);
      }
    }

    return null;
  }

  /**
   * Sets the {@link FMEJobRoutingRule} linked to a given queue.
   * <p>
   * If the queue already has a linked rule, it is updated, or deleted when no repositories are given.
   * If the linked rule no longer exists, it is recreated under the same ID.
   * Otherwise a new rule is created and linked to the queue.
   *
   * @param queue the queue being modified
   * @param ruleName the name of the rule being added
   * @param type the type of routing rule being added
   * @param repositories the list of repositories used to rule for the queue.
   * @throws SQLException
   */
  private void setJobRoutingRule(String queue, String ruleName, FMEJobRoutingRuleType type, List<String> repositories) throws SQLException, FMEServerException {
    // There are three cases. If the linked rule exists, it is updated, or deleted when the list is
    // empty. If the link exists but its rule row is gone, the rule is reinserted under the same ID
    // so the link stays valid. With no link, a new rule gets a random UUID plus a link row. Empty
    // lists never create a rule, and every written rule is enabled.
    long tagId = getIdForTagByName(queue);
    UUID existingId = getLegacyJobRouteRuleId(tagId);
    if (existingId != null) {
      // The order id serves only as an existence check on the linked rule here.
      Long orderId = getJobRouteRuleOrderId(existingId);
      if (orderId != null) {
        if (repositories == null || repositories.isEmpty()) {
          db_.deleteJobRouteRuleById(existingId);
        } else {
          db_.updateJobRouteRule(existingId, ruleName, type.asInteger(), QueueControlUtils.encodeRepositoryRule(repositories), tagId, true);
        }
      } else {
        if (repositories == null || repositories.isEmpty()) {
          return;
        } else {
          db_.insertJobRouteRule(existingId, ruleName, type.asInteger(), QueueControlUtils.encodeRepositoryRule(repositories), tagId, true);
        }
      }
    } else {
      if (repositories == null || repositories.isEmpty()) {
        return;
      } else {
        UUID id = UUID.randomUUID();
        db_.insertJobRouteRule(id, ruleName, type.asInteger(), QueueControlUtils.encodeRepositoryRule(repositories), tagId, true);
        db_.insertLegacyJobRouteRule(tagId, id);
      }
    }
  }

  private void setEngineAssignmentNameRule(String queue, String ruleName, List<String> engineNames) throws SQLException, FMEServerException {
    setEngineAssignmentRule(queue, ruleName, FMEEngineAssignRuleType.NAME, engineNames);
  }

  /**
   * This returns the UUID of the {@link FMEEngineAssignRule}
   * that is marked as the "unique" rule for the tag.
   *
   * @param tagId the tag for which we are finding a unique engine assignment
   * @return the UUID of the "unique" engine assignment, or null if none could be found.
   */
  private UUID getLegacyEngineAssignRuleId(long tagId) throws SQLException {
    try (ResultSet rsId = db_.getLegacyEngineAssignRuleIdByTagId(tagId)) {
      if (rsId.next()) {
        return db_.getUuid(rsId, 1);
      }
    }

    return null;
  }

  private boolean engineAssignRuleExistsHelper(UUID id) throws SQLException {
    try (ResultSet rsRule = db_.getEngineAssignRuleById(id)) {
      return rsRule.next();
    }
  }

  @Override
  public void removeEngineFromStreamRule(String queue, String engineName) throws FMEServerException {
    execute(() -> {
      // Throws NOT_FOUND for an unknown queue; if the queue has no linked rule, nothing changes.
      UUID existingId = getLegacyEngineAssignRuleId(getIdForTagByName(queue));
      if (existingId != null) {
        List<String> assignedEngines = new ArrayList<>();

        try (ResultSet rsRules = db_.getEngineAssignRuleById(existingId)) {
          if (rsRules.next()) {
            String ruleName = rsRules.getString(2);
            FMEEngineAssignRuleType type = FMEEngineAssignRuleType.convertType(rsRules.getInt(3));

            // if it is a STREAM rule, then directly edit the text, and update.
            if (type == FMEEngineAssignRuleType.STREAM) {
              // Only a STREAM rule is edited in place. Removing the last engine leaves the list
              // empty and deletes the rule.
              assignedEngines = QueueControlUtils.decodeEngineNameRule(rsRules.getString(4));
              assignedEngines.remove(engineName);
            }
            // For any other rule type the list stays empty, so the rule is deleted.

            if (assignedEngines.isEmpty()) {
              db_.deleteEngineAssignRuleById(existingId);
            } else {
              db_.updateEngineAssignRule(existingId, ruleName, type.asInteger(), QueueControlUtils.encodeEngineNameRule(assignedEngines), true);
            }
          }
        }
      }
    });
  }

  /**
   * This is used to add a link between a tag and an engine.
   * This may have impact on the routes for the tag / queue.
   */
  private void setEngineAssignmentRule(String queue, String ruleName, FMEEngineAssignRuleType type, List<String> engineNames) throws SQLException, FMEServerException {
    // This mirrors setJobRoutingRule. Only the insert paths add the queue link; the update path
    // leaves existing queue links as they are.
    long tagId = getIdForTagByName(queue);
    UUID existingId = getLegacyEngineAssignRuleId(tagId);

    if (existingId != null) {
      if (engineAssignRuleExistsHelper(existingId)) {
        if (engineNames == null || engineNames.isEmpty()) {
          db_.deleteEngineAssignRuleById(existingId);
        } else {
          db_.updateEngineAssignRule(existingId, ruleName, type.asInteger(), QueueControlUtils.encodeEngineNameRule(engineNames), true);
        }
      } else {
        if (engineNames == null || engineNames.isEmpty()) {
          return;
        }

        db_.insertEngineAssignRule(existingId, ruleName, type.asInteger(), QueueControlUtils.encodeEngineNameRule(engineNames), true);
        db_.insertEngineAssignRuleQueue(existingId, queue);
      }
    } else {
      if (engineNames == null || engineNames.isEmpty()) {
        return;
      }

      UUID id = UUID.randomUUID();
      db_.insertEngineAssignRule(id, ruleName, type.asInteger(), QueueControlUtils.encodeEngineNameRule(engineNames), true);
      db_.insertEngineAssignRuleQueue(id, queue);
      db_.insertLegacyEngineAssignRule(tagId, id);
    }
  }

  /**
   * Reads only the tag's linked rule and only if it is a REPOSITORY rule. Otherwise it returns an
   * empty list.
   */
  private List<String> getLinkedAssignedRepositories(String tagName) throws SQLException, FMEServerException {
    try (ResultSet rsId = db_.getLegacyJobRouteRuleIdByTagId(getIdForTagByName(tagName))) {
      if (rsId.next()) {
        UUID id = db_.getUuid(rsId, 1);
        try (ResultSet rsRule = db_.getJobRouteRuleById(id)) {
          if (rsRule.next() && rsRule.getInt(3) == FMEJobRoutingRuleType.REPOSITORY.asInteger()) {
            return QueueControlUtils.decodeRepositoryRule(rsRule.getString(4));
          }
        }
      }
    }

    return new ArrayList<>();
  }

  /**
   * Obtains the set of repositories that are used to tag routing rule.  The rules used are the enabled
   * repository rules of the tag.
   *
   * @param tagName the tag name to filter on.
   * @return List of repositories
   * @throws SQLException
   */
  private List<String> getAssignedRepositories(String tagName) throws SQLException {
    // This is the union of all enabled repository rules of the tag, deduplicated in first-seen
    // order.
    List<String> assignedRepositories = new ArrayList<>();

    try (ResultSet rsRules = db_.getJobRouteRepositoryRulesEnabledByTagName(tagName)) {
      while (rsRules.next()) {
        List<String> decodedRepositoryNames = QueueControlUtils.decodeRepositoryRule(rsRules.getString(4));
        for (String decodedRepositoryName : decodedRepositoryNames) {
          if (!assignedRepositories.contains(decodedRepositoryName)) {
            assignedRepositories.add(decodedRepositoryName);
          }
        }
      }
    }
    return assignedRepositories;
  }

  /**
   * Throws NOT_FOUND when no tag row matches, so callers need no null check.
   */
  private long getIdForTagByName(String tagName) throws SQLException, FMEServerException {
    try (ResultSet rs = db_.getTagIdByName(tagName)) {
      if (!rs.next()) {
        throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
          resBundle_.getMessage(409207, tagName));

      } else {
        return rs.getLong(1);

      }
    }
  }

  private IFMEJobRouterTag getJobRouterTagFromTagName(String tagName) throws SQLException, FMEServerException {
    return getJobRouterTagFromTagName(tagName, false);
  }

  /**
   * Get a {@link IFMEJobRouterTag} associated with the passed in name.
   *
   * @param tagName the name of the job router tag to be found.
   * @param isSummary don't retrieve extended information about the tag, such as description, assigned engines and repositories.
   * @return the constructed job router tag.
   * @throws FMEServerException if the tag is not found in the database.
   * @throws SQLException
   */
  private IFMEJobRouterTag getJobRouterTagFromTagName(String tagName, boolean isSummary) throws SQLException, FMEServerException {
    String tagDescription = null;
    List<String> reposAssociations = null;
    List<String> engineAssociations = null;

    try (ResultSet rs = db_.getTagByName(tagName)) {
      if (!rs.next()) {
        throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
          resBundle_.getMessage(409207, tagName));
      }
      int priority = rs.getInt(3);
      boolean isDefault = rs.getBoolean(4);
      FMEJobRouterTagType tagType = FMEJobRouterTagType.fromInteger(rs.getInt(5));
      // A summary leaves description and both association lists null, not empty.
      if (!isSummary) {
        tagDescription = rs.getString(2);
        reposAssociations = getAssignedRepositories(tagName);
        engineAssociations = getAssignedEngines(tagName);
      }

      FMEJobRouterTag tag = new FMEJobRouterTag(tagName, tagDescription, engineAssociations, reposAssociations, priority, tagType);
      tag.setDefaultTag(isDefault);

      return tag;
    }
  }

  /**
   * Returns null when no default tag is stored.
   */
  private String getDefaultTagName() throws SQLException {
    String tagName = null;
    try (ResultSet rs = db_.getDefaultTag()) {
      if (rs.next()) {
        tagName = rs.getString(1);
      }
    }
    return tagName;
  }

  /**
   * Old engines come only from the tag's linked rule, but old repositories come from every enabled
   * repository rule of the tag. Example: old engines [e1,e2] and new [e2,e3] give
   * enginesToRemoveFromTag [e1]. With the priority unchanged, enginesToUpdateToTag is [e3]; with
   * the priority changed it is [e2,e3]. Old repositories [r1,r2] and new [r2] give
   * reposToAddToDefault [r1].
   */
  private void computeDeltas(JobRouterDelta delta, String tagName, IFMEJobRouterTag newTag) throws SQLException, FMEServerException {
    List<String> oldEnginesForTag = getLinkedAssignedEngines(tagName);
    List<String> newEnginesForTag = newTag.getEngineAssociations();

    IFMEJobRouterTag oldTag = getJobRouterTagFromTagName(tagName);
    List<String> oldReposForTag = oldTag.getRepositoryAssociations();
    List<String> newReposForTag = newTag.getRepositoryAssociations();

    List<String> actualEnginesToRemove = new ArrayList<>(oldEnginesForTag);
    List<String> actualReposToRemove = new ArrayList<>(oldReposForTag);
    List<String> actualEnginesToUpdate;

    // Engines to update on this tag: all new engines if the priority changed, otherwise only the newly added ones
    boolean priorityChanged = newTag.getPriority() != oldTag.getPriority();
    if (priorityChanged) {
      actualEnginesToUpdate = new ArrayList<>(newEnginesForTag);
    } else {
      actualEnginesToUpdate = new ArrayList<>(newEnginesForTag);
      actualEnginesToUpdate.removeAll(oldEnginesForTag);
    }

    actualEnginesToRemove.removeAll(newEnginesForTag);
    actualReposToRemove.removeAll(newReposForTag);

    delta.enginesToRemoveFromTag = actualEnginesToRemove;
    delta.enginesToUpdateToTag = actualEnginesToUpdate;
    delta.reposToAddToDefault = actualReposToRemove;

  }

  /**
   * A null engine counts tags of every type through the count query. Any other engine counts only
   * the STANDARD tags that list it.
   */
  private long getNumTagsForEngineHelper(String engine) throws SQLException, FMEServerException {
    if (engine == null) {
      try (ResultSet rs = db_.getNumTags(null)) {
        if (rs.next()) {
          return rs.getLong(1);
        }

        throw new FMEServerException(resBundle_.getMessage(409206));
      }
    } else {
      long numTags = 0;

      try (ResultSet rsTags = db_.getAllTags(kReadableTagTypes)) {
        while (rsTags.next()) {
          IFMEJobRouterTag tag = getJobRouterTagFromTagName(rsTags.getString(1));
          if (filterOkay(tag, engine, null)) {
            numTags++;
          }
        }
      }

      return numTags;
    }
  }

  private void checkRepositoryExists(String repository) throws SQLException, FMEServerException {
    if (!db_.getRepositoryExists(repository)) {
      throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
        resBundle_.getMessage(403414, repository));
    }
  }
}
