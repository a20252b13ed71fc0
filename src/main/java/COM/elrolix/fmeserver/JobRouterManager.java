/*
 * Keeps job router tags (queues) and the job routing and engine assignment rules that feed them in
 * the server database, by way of the inherited db_ pool and resBundle_ messages. Public methods
 * wrap private helpers in execute lambdas; the helpers carry no execute of their own so they can
 * be combined inside one lambda. Each tag may be linked through a legacy record to one repository
 * job route rule and one engine assignment rule, and setJobRoutingRule and setEngineAssignmentRule
 * create, update or delete those linked rules. Reading a tag rebuilds its repository and engine
 * lists from enabled rules. A tag row must exist before its rules are written, since every rule
 * setter resolves the tag id by name and throws NOT_FOUND otherwise.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEJobRouterTag;
import COM.elrolix.fmeserver.api.FMEJobRouterTagType;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEJobRouterTag;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.FMEServerDBUtils;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.fmeserver.jobs.JobTagProp;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * The kRes... message keys used throughout come from IFMEServerInternalConstants. The db_ and
 * resBundle_ fields are inherited, not declared here.
 */
public class JobRouterManager extends ManagerBase implements IFMEServerInternalConstants, IJobRouterManager {
  /**
   * Used only to build the error text in ensureLegalTagName; the actual test checks "," and ":"
   * with separate contains calls, so editing this constant changes the message but not what is
   * rejected.
   */
  private static final String kDefIllegTagNameCharacters = ",:";

  public JobRouterManager(FMEServerDBConnectionPool db, MessageLogger messageLogger, IFMEResourceBundle resourceBundle) {
    super(db, messageLogger, resourceBundle);
  }

  /**
   * Stream tags may carry engine associations but no repositories. The check reads only the
   * in-memory tag, so it needs no database access.
   */
  private void checkRepositoryAssignmentsAllowed(final IFMEJobRouterTag tag) throws FMEServerException {
    if (tag.getType() == FMEJobRouterTagType.STREAM && !tag.getRepositoryAssociations().isEmpty()) {
      throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, resBundle_.getMessage(kResJRStreamTagNoRepos));
    }
  }
  
  /**
   * Stops at the first repository name that is not found and reports only that name; an empty
   * association list passes.
   */
  private void checkRepositoriesExists(final IFMEJobRouterTag tag) throws SQLException, FMEServerException {
    for (String reposName : tag.getRepositoryAssociations()) {
      if (!db_.getRepositoryExists(reposName)) {
        throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, resBundle_.getMessage(kResRepNotExist, reposName));
      }
    }
  }
  
  /**
   * StringUtils.isEmpty rejects only null and "", so a whitespace-only name such as " " is
   * accepted.
   */
  private void checkEngineAssignments(final IFMEJobRouterTag tag) throws FMEServerException {
    for (String engineName : tag.getEngineAssociations()) {
      if (StringUtils.isEmpty(engineName)) { // Don't allow blank assignments
        throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, resBundle_.getMessage(kResJREngineNameInvalid));
      }
    }
  }
  
  /**
   * The null test comes first, so contains and isLegalName are never called on null. A name must
   * pass both checks in order: first the character rules (comma, colon and
   * FMEServerUtils.isLegalName), then the leading underscore rule, which gives its own message. A
   * name that passes the first test but starts with "_" fails only the second.
   */
  private void ensureLegalTagName(String tagName) throws FMEServerException {
    if ((tagName == null || tagName.contains(",") || tagName.contains(":")) || !FMEServerUtils.isLegalName(tagName)) {
      throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, resBundle_.getMessage(kResRepContainsInvalidCharacter, tagName, ("\\/:*?\"<>|&='+%#" + kDefIllegTagNameCharacters)));
    } else if (tagName.startsWith("_")) {
      throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, resBundle_.getMessage(kResRepStartsWithInvalidCharacter, tagName, "_"));
	}
  }
  
  /**
   * The range is inclusive: 1 and 10 are accepted, 0 and 11 are rejected with
   * UNPROCESSABLE_REQUEST.
   */
  private void ensureLegalPriority(int priority) throws FMEServerException {
    if (priority < 1 || priority > 10) {
      throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, resBundle_.getMessage(kResJRIllegalQueuePriority, priority));
    }
  }
 
  /**
   * Checks name and priority before any database work, so a bad request never opens a database
   * call.
   */
  public void addTag(final IFMEJobRouterTag tag) throws FMEServerException {
    ensureLegalTagName(tag.getName());
    ensureLegalPriority(tag.getPriority());
    addTagHelper(tag, false);
  }
  
  /**
   * The import path checks priority but not the tag name, and passes isImport so that repositories
   * absent from this server do not block the import.
   */
  public void importAddTag(final IFMEJobRouterTag tag) throws FMEServerException {
    ensureLegalPriority(tag.getPriority());
    addTagHelper(tag, true);
  }
  
  /**
   * All checks and writes run inside one execute lambda. The order matters: the conflict and
   * association checks come first; the repositories are then stripped from other repository rules;
   * the tag and its statistics row are inserted; and only then are the linked rules written,
   * because those setters look up the tag id by name.
   */
  private void addTagHelper(final IFMEJobRouterTag tag, final boolean isImport) throws FMEServerException {
    final String tagName = tag.getName();
    execute(() -> {
      String tagDescription = tag.getDescription();
      int priority = tag.getPriority();
      FMEJobRouterTagType type = tag.getType();
      if (tagExistsHelper(tagName)) {
        throw new FMEServerException(FMEServerException.FMEServerExceptionType.CONFLICT, resBundle_.getMessage(kResJRTagExists, tagName));
      }
      checkRepositoryAssignmentsAllowed(tag);
      if (!isImport) {
        // Missing repositories are allowed for imports.
        checkRepositoriesExists(tag);
      }
      checkEngineAssignments(tag);
      // Deduplication keeps the first occurrence, so the encoded rules never list a name twice
      // even if the caller repeated one.
      List<String> repositories = formatNoDuplicates(tag.getRepositoryAssociations());
      List<String> engines = formatNoDuplicates(tag.getEngineAssociations());
      // This runs before the new tag's rule exists, so only other rules lose these repositories.
      // Any enabled rule this leaves empty is disabled, but not deleted, by the helper.
      removeRepositoryFromRepositoryRules(repositories);
      db_.insertTag(tagName, tagDescription, priority, type);
      db_.insertTagStatistics(tagName);

      // Queue and rule name are both the tag name. With an empty engine or repository list, the
      // setter returns without creating a rule or legacy link.
      setEngineAssignmentNameRule(tagName, tagName, engines);
      setJobRoutingRepositoryRule(tagName, tagName, repositories);
    });
  }
  
  /**
   * Keeps order of first appearance by using a linear contains check; for example [a, b, a, c]
   * becomes [a, b, c]. The result is a new mutable list, so callers may change it without touching
   * the tag.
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
  
  /**
   * Runs as several separate execute calls: validate and snapshot the tag; optionally hand its
   * associations to the default tag and delete its linked rules; remove the tag row; then disable
   * rules left without a queue. The result is only the removeTagByName outcome; the cleanup calls
   * run whatever it returns.
   */
  public boolean removeTag(final String tagName, boolean canRemoveStreamTag, boolean assignRepoEngineToDefaultTag) throws FMEServerException {
    final IFMEJobRouterTag tag = execute(() -> {
      if (!tagExistsHelper(tagName)) {
        throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResJRTagNotExist, tagName));
      } else {
        // The full tag is read before anything is deleted, because its associations are rebuilt
        // from enabled rules tied to the tag and cannot be read once the tag is gone.
        IFMEJobRouterTag jrTag = getJobRouterTagFromTagName(tagName);
        if (jrTag.getType().equals(FMEJobRouterTagType.STREAM) && !canRemoveStreamTag) {
          throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, resBundle_.getMessage(kResJRCantDeleteStreamTag));
        }
        return jrTag;
      }
    });

    // Move the tag's repository and engine associations to the default tag, merging them with the default tag's outgoing repository and engine name rules.
    if (assignRepoEngineToDefaultTag) {
      execute(() -> {
        String defaultTagName = getDefaultTagName();
        List<String> repositoriesAddToDefaultTag = new ArrayList<>(tag.getRepositoryAssociations());
        // The removed tag's repositories come first, then the default tag's current linked ones,
        // and the merged list is deduplicated. For example, tag [r1, r2] and default [r2, r3] give
        // [r1, r2, r3].
        repositoriesAddToDefaultTag.addAll(getLinkedAssignedRepositories(defaultTagName));
        setJobRoutingRepositoryRule(defaultTagName, defaultTagName, formatNoDuplicates(repositoriesAddToDefaultTag));
        List<String> enginesAddToDefaultTag = new ArrayList<>();
        // Only engines that are not associated to any other tag are moved to the default tag
        for (String engine : tag.getEngineAssociations()) {
          // The count is taken while the tag being removed still exists. A value of 1 therefore
          // means this tag is the engine's only one; an engine also listed by another readable tag
          // gives 2 and stays where it is.
          if (getNumTagsForEngineHelper(engine) == 1) {
            enginesAddToDefaultTag.add(engine);
          }
        }
        enginesAddToDefaultTag.addAll(getLinkedAssignedEngines(defaultTagName));
        setEngineAssignmentNameRule(defaultTagName, defaultTagName, formatNoDuplicates(enginesAddToDefaultTag));
      });
    
      // Delete old (legacy) engine and repository rules for the tag
      execute(() -> {
        // Deletes only the first rule row found through each legacy link. These rules carried the
        // associations that were just copied to the default tag. When assignRepoEngineToDefaultTag
        // is false, this block is skipped and the rules are left in place.
        long tagId = getIdForTagByName(tagName);
        try (ResultSet rs = db_.getLegacyEngineAssignRuleIdByTagId(tagId)) {
          if (rs.next()) {
            UUID id = db_.getUuid(rs, 1);
            db_.deleteEngineAssignRuleById(id);
          }
        }

        try (ResultSet rs = db_.getLegacyJobRouteRuleIdByTagId(tagId)) {
          if (rs.next()) {
            UUID id = db_.getUuid(rs, 1);
            db_.deleteJobRouteRuleById(id);
          }
        }
      });
    }
    
    boolean success = execute(() -> {
      return db_.removeTagByName(tagName);
    });
    
    // Runs after the tag row is removed, so rules that pointed at the deleted queue can report an
    // empty queue name and are then disabled rather than deleted.
    execute(() -> {
      // Disable all enabled job route rules that no longer have a queue
      disableJobRouteRulesWithNoQueue();
    });
    
    // The deleted name is passed so that rules whose own expression refers to this queue are
    // disabled, not only rules left with no queue rows.
    execute(() -> {
      // Disable all enabled engine assign rules that no longer have a queue or refer to the deleted queue
      disableEngineAssignRulesWithNoQueue(tagName);
    });
    
    return success;
  }
  
  public boolean tagExists(final String name) throws FMEServerException {
    return execute(() -> {
      return tagExistsHelper(name);
    });
  }
  
  /**
   * A tag exists when getTagIdByName returns at least one row. This helper has no execute wrapper
   * so that it can run inside other lambdas.
   */
  private boolean tagExistsHelper(String name) throws SQLException {
    try (ResultSet rs = db_.getTagIdByName(name)) {
      return rs.next();
    }
  }

  /**
   * Return the tag with the given name or throw a NOT_FOUND exception.
   * @param name Name of the tag to retrieve
   * @return The queue tag
   * @throws FMEServerException NOT_FOUND: No such tag exists.
   */
  public IFMEJobRouterTag getTagByName(final String name) throws FMEServerException {
    return execute(() -> {
      if (!tagExistsHelper(name)) {
        throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResJRTagNotExist, name));
      }
      return getJobRouterTagFromTagName(name);
    });
  }
  
  /**
   * Reads columns 1 to 4 of getDefaultTag as name, description, priority and type. This layout
   * differs from getTagByName, where column 4 is the default flag and column 5 the type. The
   * method returns null when no default row exists.
   */
  public IFMEJobRouterTag getDefaultTag() throws FMEServerException {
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
        return tag;
      }
    });
  }
  
  /**
   * getDefaultTagName gives null when no default tag exists, and that null is passed straight to
   * insertTagStatistics, so call this only after the default tag is in place.
   */
  public void initializeDefaultTagStatistics() throws FMEServerException {
    execute(() -> db_.insertTagStatistics(getDefaultTagName()));
  }

  /**
   * getTags, getAllTags, getAllTagSummaries, getNumTags and the engine count helper list only
   * these two types. Stream tags and any other type are left out of those results. getAllTagNames
   * uses a null filter and is not limited this way.
   */
  private static final List<String> kReadableTagTypes = Arrays.asList(FMEJobRouterTagType.STANDARD_SYSTEM.toString(), FMEJobRouterTagType.STANDARD_REMOTE.toString()); // We don't want to expose the other tag type externally
  /**
   * Every readable tag is fully loaded (two association queries each), filtered in memory, and
   * only then paged. An unknown repository filter fails with UNPROCESSABLE_REQUEST; the engine
   * filter is not checked against known engines.
   */
  public List<IFMEJobRouterTag> getTags(final Long offset, final Long limit, final String engine, final String repository) throws FMEServerException {
    return execute(() -> {
      if (repository != null) {
        checkRepositoryExists(repository);
      }
      List<IFMEJobRouterTag> tags = new ArrayList<>();
      try (ResultSet rsTags = db_.getAllTagNames(kReadableTagTypes)) {
        while (rsTags.next()) {
          IFMEJobRouterTag tag = getJobRouterTagFromTagName(rsTags.getString(1));
          if (filterOkay(tag, engine, repository)) {
            tags.add(tag);
          }
        }
      }
      
      List<IFMEJobRouterTag> limitedTags = new ArrayList<>();
      int numLimitedTags = 0;
      // Takes up to limit items starting at index offset of the filtered list. For example, with
      // five matches, offset 1 and limit 2, the items at indices 1 and 2 are returned. An offset
      // at or past the end gives an empty list.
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
  
  /**
   * A null filter always matches. When both filters are given, both must match. Matching uses
   * List.contains, so it is exact and case-sensitive string equality.
   */
  private boolean filterOkay(IFMEJobRouterTag tag, String engine, String repository) {
    boolean engineFilterOkay = true;
    boolean repositoryFilterOkay = true;
    if (engine != null) {
      engineFilterOkay = tag.getEngineAssociations().contains(engine);
    }
    if (repository != null) {
      repositoryFilterOkay = tag.getRepositoryAssociations().contains(repository);
    }
    return engineFilterOkay && repositoryFilterOkay;
  }
  
  /**
   * Same filtering as getTags, but without paging, so the result size equals the filtered total.
   */
  public List<IFMEJobRouterTag> getAllTags(final String engine, final String repository) throws FMEServerException {
    return execute(() -> {
      if (repository != null) {
        checkRepositoryExists(repository);
      }
      List<IFMEJobRouterTag> tags = new ArrayList<>();
      try (ResultSet rsTags = db_.getAllTagNames(kReadableTagTypes)) {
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
  
  /**
   * Summary mode skips the description and both association queries, so the tags returned carry
   * null description and null association lists; only name, priority, type and the default flag
   * are set.
   */
  public List<IFMEJobRouterTag> getAllTagSummaries() throws FMEServerException {
    return execute(() -> {
      List<IFMEJobRouterTag> tags = new ArrayList<>();
      try (ResultSet rsTags = db_.getAllTagNames(kReadableTagTypes)) {
        while (rsTags.next()) {
          IFMEJobRouterTag tag = getJobRouterTagFromTagName(rsTags.getString(1), true);
          tags.add(tag);
        }
      }
      return tags;
    });
  }
  
  /**
   * With any filter, the count comes from the same in-memory filtering as getTags, so it matches
   * the paged totals. A missing count row raises an FMEServerException built without an explicit
   * type.
   */
  public long getNumTags(final String engine, final String repository) throws FMEServerException {
    return execute(() -> {
      if (engine == null && repository == null) {
        // Without filters the optimized count query can be used
        try (ResultSet rs = db_.getNumTags(kReadableTagTypes)) {
          if (rs.next()) {
            return rs.getLong(1);
          } else {
            throw new FMEServerException(resBundle_.getMessage(kResJRUnableToGetNumTags));
          }
        }
      }
      long numTags = 0L;

      try (ResultSet rsTags = db_.getAllTagNames(kReadableTagTypes)) {
        while (rsTags.next()) {
          IFMEJobRouterTag tag = getJobRouterTagFromTagName(rsTags.getString(1));
          if (filterOkay(tag, engine, repository)) {
            numTags++;
          }
        }
      }
      return numTags;
    });
  }

  /**
   * Non-import update, so every listed repository must exist.
   */
  public JobRouterDelta updateTag(final IFMEJobRouterTag tag, final boolean alwaysAddToDefaultTag, final boolean assignRepoEngineToDefaultTag) throws FMEServerException {
    return updateTagHelper(tag, alwaysAddToDefaultTag, assignRepoEngineToDefaultTag, false);
  }
  
  /**
   * Name and priority are validated before any database call. Association changes happen only when
   * assignRepoEngineToDefaultTag is true; otherwise only the description and priority are written,
   * and the computed delta is still returned to the caller.
   */
  private JobRouterDelta updateTagHelper(final IFMEJobRouterTag tag, final boolean alwaysAddToDefaultTag, final boolean assignRepoEngineToDefaultTag, final boolean isImport) throws FMEServerException {

    String tagName = tag.getName();
    ensureLegalTagName(tagName);

    ensureLegalPriority(tag.getPriority());

    // The delta compares stored state with the requested tag. It records the default tag name so
    // the later steps do not query it again.
    final JobRouterDelta delta = execute(() -> {
      if (!tagExistsHelper(tagName)) {
        throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResJRTagNotExist, tagName));
      }

      checkRepositoryAssignmentsAllowed(tag);
      if (!isImport) {
        // Missing repositories are allowed for imports.
        checkRepositoriesExists(tag);
      }
      checkEngineAssignments(tag);

      JobRouterDelta computeDelta = new JobRouterDelta();
      computeDeltas(computeDelta, tagName, tag);
      computeDelta.defaultTagName = getDefaultTagName();
      return computeDelta;
    });

    // Runs as its own execute call before any association change. The tag id is looked up again
    // rather than taken from the earlier lambda.
    execute(() -> db_.updateTagDescriptionPriority(getIdForTagByName(tagName), tag.getDescription(), tag.getPriority()));
    
    // Moving repository/engine associations to the default tag before doing the necessary updates.
    if (assignRepoEngineToDefaultTag) {
      execute(() -> {
        List<String> enginesToAddToDefault = new ArrayList<>();
        // Considers engines leaving this tag. Such an engine goes to the default tag only when
        // this tag is its sole tag (counted before any rule changes) and either this tag is not
        // the default tag or alwaysAddToDefaultTag is set.
        for (String engine : delta.enginesToRemoveFromTag) {
          if (getNumTagsForEngineHelper(engine) == 1) {
            // Engine is only associated to this tag.
            if (!tagName.equals(delta.defaultTagName)) {
              // It is not the default tag on which the engine is being moved to a new tag instead so, automatically add to the new default tag
              enginesToAddToDefault.add(engine);
            } else if (alwaysAddToDefaultTag) {
              // It is the default tag being updated so, add to new default tag only if this explicit flag is set
              enginesToAddToDefault.add(engine);
            }
          }
        }
        delta.enginesToAddToDefault = enginesToAddToDefault;
      });
      
      // Perform calculated engine and repo updates on default tag
      execute(() -> {
        // Repositories dropped from this tag are merged with the default tag's linked repositories
        // and written back as the default tag's rule, after deduplication.
        List<String> repositoriesAddToDefaultTag = new ArrayList<>(delta.reposToAddToDefault);
        repositoriesAddToDefaultTag.addAll(getLinkedAssignedRepositories(delta.defaultTagName));
        setJobRoutingRepositoryRule(delta.defaultTagName, delta.defaultTagName, formatNoDuplicates(repositoriesAddToDefaultTag));
        List<String> enginesAddToDefaultTag = new ArrayList<>(delta.enginesToAddToDefault);
        enginesAddToDefaultTag.addAll(getLinkedAssignedEngines(delta.defaultTagName));
        setEngineAssignmentNameRule(delta.defaultTagName, delta.defaultTagName, formatNoDuplicates(enginesAddToDefaultTag));
      });

      // Creates outgoing repository rule if it does not exist already or updates it. Also deletes associated legacy rules if no repositories are passed by the user in order to perform the delete
      final List<String> repositories = formatNoDuplicates(tag.getRepositoryAssociations());
      execute(() -> {
        // Other rules lose these repositories first, then this tag's linked rule is set to exactly
        // this list. An empty list deletes the linked rule.
        removeRepositoryFromRepositoryRules(repositories);
        setJobRoutingRepositoryRule(tagName, tagName, repositories);
      });
      
      // Creates engine name rule if it does not exist already or updates it. Also deletes associated legacy rules if no engines are passed by the user in order to perform the delete
      final List<String> engines = formatNoDuplicates(tag.getEngineAssociations());
      // Only STANDARD_SYSTEM tags get NAME rules; every other type, including STANDARD_REMOTE and
      // STREAM, gets STREAM_NAME.
      final FMEEngineAssignRuleType ruleType = tag.getType() == FMEJobRouterTagType.STANDARD_SYSTEM ? FMEEngineAssignRuleType.NAME : FMEEngineAssignRuleType.STREAM_NAME;
      execute(() -> {
        setEngineAssignmentRule(tagName, tagName, ruleType, engines);
      });
      
      execute(() -> {
        // Updating engines directly to this tag
        if (tag.getType() == FMEJobRouterTagType.STREAM) {
          // Stream tags also keep direct engine rows. These are replaced as a whole: all rows for
          // the tag are deleted, then one row is inserted for each deduplicated engine.
          final long tagId = getIdForTagByName(tagName);
          db_.deleteEnginesForTagById(tagId);
          for (String engine : engines) {
            db_.insertEngineInstanceForTag(tagId, engine);
          }
        }
      });
      
      // Remove this queue from all other rules
      execute(() -> {
        // Deletes every repository rule that targets this queue except its legacy-linked rule, so
        // that rule is left as the tag's only source of repositories.
        removeFromOtherRepositoryRules(tagName);
      });

      execute(() -> {
        // Engine rules shared with other queues only lose this queue. Rules serving this queue
        // alone are deleted, and the linked rule is skipped.
        removeFromOtherEngineRules(tagName);
      });
    }
    
    return delta;
  }
  
  /**
   * Always moves associations (both flags true) and tolerates missing repositories. Unlike
   * importAddTag, this path still validates the tag name through updateTagHelper.
   */
  public void importUpdateTag(final IFMEJobRouterTag tag) throws FMEServerException {
    updateTagHelper(tag, true, true, true);
  }
  
  /**
   *  @return returns the engine assignment rule for this tag if one exists
   */
  public FMEEngineAssignRule getStreamEngineRule(final String tagName) throws FMEServerException {
    // Only the first matching rule row is used, with its queue names attached; the method returns
    // null when the tag has no stream rule.
    return execute(() -> {
      try (ResultSet rsRule = db_.getEngineAssignRuleStreamByTagName(tagName)) {
        if (rsRule.next()) {
          FMEEngineAssignRule rule = getEngineAssignRuleHelper(rsRule);
          rule.setQueues(getEngineAssignRuleQueuesHelper(rule.getID()));
          return rule;
        }
        return null;
      }
    });
  }
  
  public FMEEngineInfo getFMEEngineInfo(final String engineName) throws FMEServerException {
    return execute(() -> {
      try (ResultSet rs = db_.getEngineByName(engineName)) {
        if (rs.next()) {
          // Columns 13 to 15 of the engine row hold the encoded properties, host memory and
          // processor count. The method returns null for an unknown engine.
          List<String> engineProps = FMEServerDBUtils.decodeEngineProps(rs.getString(13));
          long hostPhysicalMemory = rs.getLong(14);
          long hostProcessorCount = rs.getLong(15);
          return new FMEEngineInfo(engineProps, hostPhysicalMemory, hostProcessorCount);
        }
      }
      return null;
    });
  }
  
  /**
   * Follows the legacy link from tag id to rule id to rule row, and decodes only NAME or
   * STREAM_NAME rules. Every other case gives an empty mutable list. Unlike getAssignedEngines,
   * this reads just the one linked rule rather than all enabled rules, and it throws NOT_FOUND for
   * an unknown tag.
   */
  private List<String> getLinkedAssignedEngines(String tagName) throws SQLException, FMEServerException {
    try (ResultSet rsId = db_.getLegacyEngineAssignRuleIdByTagId(getIdForTagByName(tagName))) {
      if (rsId.next()) {
        final UUID id = db_.getUuid(rsId, 1);
        try (ResultSet rsRules = db_.getEngineAssignRuleById(id)) {
          if (rsRules.next()) {
            FMEEngineAssignRuleType type = FMEEngineAssignRuleType.convertType(rsRules.getInt(3));
            if (type == FMEEngineAssignRuleType.NAME || type == FMEEngineAssignRuleType.STREAM_NAME) {
              String decodedRule = rsRules.getString(4);
              return QueueControlUtils.decodeEngineNameRule(decodedRule);
            }
          }
        }
      }
    }
    return new ArrayList<>();
  }

  private List<String> getAssignedEngines(String tagName) throws SQLException, FMEServerException {
    // Used for standard tags
    List<String> assignedEngines = new ArrayList<>();
    // Merges names from every enabled name or stream rule for the tag, in first-seen order. For
    // example, rules decoding to [a, b] and [b, c] give [a, b, c].
    try (ResultSet rsRules = db_.getEngineAssignNameOrStreamRulesEnabledByTagId(getIdForTagByName(tagName))) {
      while (rsRules.next()) {
        String decodedRule = rsRules.getString(4); // Encoded engine names concatenated together by a delimiter
        List<String> decodedEngineNames = QueueControlUtils.decodeEngineNameRule(decodedRule);
        for (String decodedEngineName : decodedEngineNames) {
          // Remove any duplicates
          if (!assignedEngines.contains(decodedEngineName)) {
            assignedEngines.add(decodedEngineName);
          }
        }
      }
    }
    return assignedEngines;
  }
  
  public List<String> getAllTagNames() throws FMEServerException {
    return execute(() -> {
      List<String> tagNames = new ArrayList<>();
      // The null type filter returns names of all tag types, stream tags included, unlike the
      // kReadableTagTypes queries.
      try (ResultSet rsAllTags = db_.getAllTagNames(null)) {
        while (rsAllTags.next()) {
          tagNames.add(rsAllTags.getString(1));
        }
        return tagNames;
      }
    });
  }
  
  /**
   * Deletes all tags associated with an engine instance
   */
  public void removeTagsForEngineInstance(String engine) throws FMEServerException {
    // Removes only the direct engine-to-tag rows; rules that list the engine by name are
    // unchanged.
    execute(() -> db_.deleteEngineTagByEngineName(engine));
  }
  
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
    // Column order is id, name, type, rule expression, queue name, order id and enabled flag.
    // getJobRouteRuleOrderId and disableJobRouteRulesWithNoQueue rely on columns 6 and 5 of this
    // layout.
    return new FMEJobRoutingRule(db_.getUuid(rs, 1), // ID
                                 rs.getString(2), // Name
                                 FMEJobRoutingRuleType.convertType(rs.getInt(3)), // Type
                                 rs.getString(4), // Rule
                                 rs.getString(5), // Queue name
                                 rs.getLong(6), // Order ID
                                 rs.getBoolean(7)); // Is enabled
  }
  
  public boolean jobRoutingRuleExists(UUID id) throws FMEServerException {
    return execute(() -> {
      return jobRoutingRuleExistsHelper(id);
    });
  }
  
  private boolean jobRoutingRuleExistsHelper(UUID id) throws SQLException {
    try (ResultSet rs = db_.getJobRouteRuleById(id)) {
      return rs.next();
    }
  }
  
  public void importAddJobRoutingRule(FMEJobRoutingRule rule) throws FMEServerException {
    // The imported rule keeps its own id. An unknown queue is stored as -1 instead of failing, and
    // the rule's repositories are first removed from existing repository rules so no repository
    // stays in two of them.
    execute(() -> {
      if (jobRoutingRuleExistsHelper(rule.getID())) {
        throw new FMEServerException(FMEServerException.FMEServerExceptionType.CONFLICT, resBundle_.getMessage(kResJRJobRouteRuleExists, rule.getName()));
      }
      long queueID = getIdForTag(rule.getQueue()).orElse(-1L);
      removeRepositoryFromRepositoryRules(QueueControlUtils.decodeRepositoryRule(rule.getRule()));
      db_.insertJobRouteRule(rule.getID(), rule.getName(), rule.getType().asInteger(), rule.getRule(), queueID, rule.isEnabled());
    });
  }
  
  public void importUpdateJobRoutingRule(FMEJobRoutingRule rule) throws FMEServerException {
    // The rule being updated is also stripped by removeRepositoryFromRepositoryRules. This is
    // harmless, because updateJobRouteRule then writes the full imported expression over it.
    execute(() -> {
      if (!jobRoutingRuleExistsHelper(rule.getID())) {
        throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResJRJobRouteRuleNotExist, rule.getName()));
      }
      long queueID = getIdForTag(rule.getQueue()).orElse(-1L);
      removeRepositoryFromRepositoryRules(QueueControlUtils.decodeRepositoryRule(rule.getRule()));
      db_.updateJobRouteRule(rule.getID(), rule.getName(), rule.getType().asInteger(), rule.getRule(), queueID, rule.isEnabled());
    });
  }
  
  public List<FMEEngineAssignRule> getAllEngineAssignRules() throws FMEServerException {
    // Each rule costs two extra queries, one for its queue names and one for its active period
    // ids.
    return execute(() -> {
      List<FMEEngineAssignRule> rules = new ArrayList<>();
      try (ResultSet rs = db_.getAllEngineAssignRules()) {
        while (rs.next()) {
          FMEEngineAssignRule rule = getEngineAssignRuleHelper(rs);
          rule.setQueues(getEngineAssignRuleQueuesHelper(rule.getID()));
          rule.setActivePeriodIDs(getEngineAssignRuleActivePeriodsHelper(rule.getID()));
          rules.add(rule);
        }
      }
      return rules;
    });
  }
  
  private FMEEngineAssignRule getEngineAssignRuleHelper(ResultSet rs) throws SQLException {
    // Column order is id, name, type, rule expression and enabled flag, the same first five
    // columns as the other engine rule queries here.
    return new FMEEngineAssignRule(db_.getUuid(rs, 1),
                                   rs.getString(2),
                                   FMEEngineAssignRuleType.convertType(rs.getInt(3)),
                                   rs.getString(4),
                                   rs.getBoolean(5));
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
  
  private List<UUID> getEngineAssignRuleActivePeriodsHelper(UUID ruleID) throws SQLException {
    List<UUID> activePeriodIDs = new ArrayList<>();
    try (ResultSet rs = db_.getActivePeriodIDsByEngineAssignRuleID(ruleID)) {
      while (rs.next()) {
        activePeriodIDs.add(db_.getUuid(rs, 1));
      }
    }
    return activePeriodIDs;
  }
  
  public boolean engineAssignRuleExists(UUID id) throws FMEServerException {
    return execute(() -> {
      return engineAssignRuleExistsHelper(id);
    });
  }
  
  public void importAddEngineAssignRule(FMEEngineAssignRule rule) throws FMEServerException {
    // Every queue and active period is checked before the first write, so a missing reference
    // fails before the rule row is inserted. The rule row is written before its queue and period
    // link rows.
    execute(() -> {
      if (engineAssignRuleExistsHelper(rule.getID())) {
        throw new FMEServerException(FMEServerException.FMEServerExceptionType.CONFLICT, resBundle_.getMessage(kResJREngineAssignRuleExists, rule.getName()));
      }
      ensureQueuesExist(rule.getQueues());
      ensureActivePeriodsExist(rule.getActivePeriodIDs());
      db_.insertEngineAssignRule(rule.getID(), rule.getName(), rule.getType().asInteger(), rule.getRule(), rule.isEnabled());
      addQueuesToEngineAssignRule(rule.getID(), rule.getQueues());
      addActivePeriodsToEngineAssignRule(rule.getID(), rule.getActivePeriodIDs());
    });
  }
  
  /**
   * Stops at the first queue without a tag; an empty list passes.
   */
  private void ensureQueuesExist(List<String> queues) throws SQLException, FMEServerException {
    for (String queue : queues) {
      if (!tagExistsHelper(queue)) {
        throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResJRTagNotExist, queue));
      }
    }
  }
  
  /**
   * The NOT_FOUND message does not name which id was missing.
   */
  private void ensureActivePeriodsExist(List<UUID> ids) throws SQLException, FMEServerException {
    for (UUID id : ids) {
      if (!activePeriodExistsHelper(id)) {
        throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResActivePeriodNotFound));
      }
    }
  }
  
  private boolean activePeriodExistsHelper(UUID id) throws SQLException {
    return db_.activePeriodExists(id);
  }
  
  private void addQueuesToEngineAssignRule(UUID ruleID, List<String> queues) throws SQLException {
    for (String queue : queues) {
      db_.insertEngineAssignRuleQueue(ruleID, queue);
    }
  }
  
  private void addActivePeriodsToEngineAssignRule(UUID ruleID, List<UUID> activePeriodIDs) throws SQLException {
    for (UUID activePeriodID : activePeriodIDs) {
      db_.insertEngineAssignRuleActivePeriod(ruleID, activePeriodID);
    }
  }
  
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
  
  public boolean engineAssignRulePropertyExists(String name) throws FMEServerException {
    return execute(() -> {
      return engineAssignRulePropertyExistsHelper(name);
    });
  }
  
  private boolean engineAssignRulePropertyExistsHelper(String name) throws SQLException {
    try (ResultSet rs = db_.getEngineAssignRulePropertyByName(name)) {
      return rs.next();
    }
  }
  
  /**
   * A property name that already exists gives CONFLICT; otherwise one row is inserted.
   */
  public void addEngineAssignRuleProperty(String name) throws FMEServerException {
    execute(() -> {
      if (engineAssignRulePropertyExistsHelper(name)) {
        throw new FMEServerException(FMEServerException.FMEServerExceptionType.CONFLICT, resBundle_.getMessage(kResJREngineAssignRulePropertyExists, name));
      }
      db_.insertEngineAssignRuleProperty(name);
    });
  }
  
  public void importUpdateEngineAssignRule(FMEEngineAssignRule rule) throws FMEServerException {
    // Queue and active period links are replaced, not merged: all existing links are deleted and
    // the imported ones inserted, after every reference has been validated.
    execute(() -> {
      if (!engineAssignRuleExistsHelper(rule.getID())) {
        throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResJREngineAssignRuleNotExist, rule.getName()));
      }
      ensureQueuesExist(rule.getQueues());
      ensureActivePeriodsExist(rule.getActivePeriodIDs());
      db_.updateEngineAssignRule(rule.getID(), rule.getName(), rule.getType().asInteger(), rule.getRule(), rule.isEnabled());
      db_.deleteEngineAssignRuleQueue(rule.getID()); // Blindly delete all since this is for import
      addQueuesToEngineAssignRule(rule.getID(), rule.getQueues());
      // Now delete and re-add active periods
      db_.deleteActivePeriodsByEngineRuleID(rule.getID());
      addActivePeriodsToEngineAssignRule(rule.getID(), rule.getActivePeriodIDs());
    });
  }
    
  public boolean assignEngineExclusivelyToStreamTag(String tagName, String engineName) throws FMEServerException {
    // Makes the engine exclusive to this tag in three ways. It strips the engine from every NAME
    // rule, disabling any left empty; it adds the engine to this tag's linked rule, rewritten as
    // STREAM_NAME; and it replaces all of the engine's direct tag rows with one for this tag.
    // STREAM_NAME rules of other tags are not searched.
    return execute(() -> {
      // First, just check if the tag exists; it is not auto-created.
      if (!tagExistsHelper(tagName)) {
        throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResJRTagNotExist, tagName));
      }
      
      // First remove engine name from all engine name rules.
      removeEngineFromEngineNameRules(Collections.singletonList(engineName));

      // Get current assigned engines for this tag
      List<String> engines = getLinkedAssignedEngines(tagName);
      if (!engines.contains(engineName)) {
        engines.add(engineName); // Add engine name 
      }
      setEngineAssignmentRule(tagName, tagName, FMEEngineAssignRuleType.STREAM_NAME, engines);
      
      // Remove the engine from other tags
      db_.deleteEngineTagByEngineName(engineName);
      
      // Associate this engine tag (effectively creating a diff to allow this engine to be selected)
      long tagId = getIdForTagByName(tagName);
      return db_.insertEngineInstanceForTag(tagId, engineName);
    });
  }
  
  public boolean assignEngineToStreamTag(String tagName, String engineName) throws FMEServerException {
    // Moves only the direct engine-to-tag row; no rule is read or changed.
    return execute(() -> {
      // First, just check if the tag exists; it is not auto-created.
      if (!tagExistsHelper(tagName)) {
        throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResJRTagNotExist, tagName));
      }
      
      // Remove the engine from other tags
      db_.deleteEngineTagByEngineName(engineName);
      
      // Associate this engine tag (effectively creating a diff to allow this engine to be selected)
      long tagId = getIdForTagByName(tagName);
      return db_.insertEngineInstanceForTag(tagId, engineName);
    });
  }
  
  /*
   * Replaces the engine's existing tag assignments with the given tags.
   */
  public void assignEngineToTags(List<String> tagNames, String engineName) throws FMEServerException {
    // The engine's direct rows are deleted first. An empty list therefore leaves it with no direct
    // tag, and an unknown tag name throws NOT_FOUND partway through the loop.
    execute(() -> {

      // Remove the engine from other tags
      db_.deleteEngineTagByEngineName(engineName);
      
      // Associate engine name with this tag
      for (String tagName: tagNames) {
        long tagId = getIdForTagByName(tagName);
        db_.insertEngineInstanceForTag(tagId, engineName);
      }
    });
  }

  /**
   * Add the specified {@code jobTagProp} to the system if it is environment tag and does not exist yet.
   * @param jobTagProp tag and its priority
   * @return result 
   *         <ul>
   *          <li>{@linkplain EnvTagState#STREAM_EXISTS} if tag exist and it's a stream tag
   *          <li>{@linkplain EnvTagState#STANDARD_EXISTS} if standard tag exist
   *          <li>{@linkplain EnvTagState#STANDARD_CREATED} if tag does not exist and it is created as a result of this function call
   *         </ul>
   * @throws FMEServerException if any error occurs
   */
  public EnvTagState addEnvTagIfNotExist(JobTagProp jobTagProp) throws FMEServerException {
    final String tagName = jobTagProp.getName();
    // Type is read from column 5 of getTagByName. A new tag is created as STANDARD_SYSTEM with an
    // empty description and the job's priority. If insertTag returns false, the result is
    // STANDARD_EXISTS.
    return execute(() -> {
      try (ResultSet rs = db_.getTagByName(tagName)) {
        if (rs.next()) {
          FMEJobRouterTagType tagType = FMEJobRouterTagType.fromInteger(rs.getInt(5));
          if (tagType == FMEJobRouterTagType.STREAM) {
            return EnvTagState.STREAM_EXISTS;
          }
          return EnvTagState.STANDARD_EXISTS;
        }
        return db_.insertTag(tagName, "", jobTagProp.getPriority(), FMEJobRouterTagType.STANDARD_SYSTEM) ? 
                EnvTagState.STANDARD_CREATED : EnvTagState.STANDARD_EXISTS;
      }
    });
  }
  
  /**
  * Removes the given repositories from all repository job route rules, disabling rules left empty.
  * @param repositoryNames list of repositories to remove
  */
  private void removeRepositoryFromRepositoryRules(List<String> repositoryNames) throws SQLException {
    // A rule is rewritten only when removeAll actually took something out. For example, rule [r1,
    // r2] minus [r2] becomes [r1] and stays enabled, while minus [r1, r2] it becomes empty and an
    // enabled rule is disabled but kept.
    if (repositoryNames == null || repositoryNames.isEmpty()) {
      return;
    }
    try (ResultSet rs = db_.getJobRouteRules(FMEJobRoutingRuleType.REPOSITORY.asInteger())) {
      while (rs.next()) {
        FMEJobRoutingRule rule = getJobRoutingRuleHelper(rs);
        List<String> repositories = QueueControlUtils.decodeRepositoryRule(rule.getRule());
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
	// If the tag has no legacy link, existingId is null and every repository rule for the queue is
	// deleted.
	long tagId = getIdForTagByName(queue);
	UUID existingId = getLegacyJobRouteRuleId(tagId);
    try (ResultSet rs = db_.getJobRouteRules(FMEJobRoutingRuleType.REPOSITORY.asInteger())) {
      while (rs.next()) {
        FMEJobRoutingRule rule = getJobRoutingRuleHelper(rs);
        if (queue.equals(rule.getQueue()) && (existingId == null || !existingId.equals(rule.getID()))) {
          // Remove all other rules for this (if they're not the legacy rule)
          db_.deleteJobRouteRuleById(rule.getID());
        }
      }
    }
  }

  private void removeFromOtherEngineRules(String queue) throws SQLException, FMEServerException {
	long tagId = getIdForTagByName(queue);
	UUID existingId = getLegacyEngineAssignRuleId(tagId);
    // Each rule's queue list is loaded first so the code can tell whether another queue still uses
    // it.
    try (ResultSet rs = db_.getEngineAssignNameRulesByTagId(tagId)) {
      while (rs.next()) {
        FMEEngineAssignRule rule = getEngineAssignRuleHelper(rs);
        rule.setQueues(getEngineAssignRuleQueuesHelper(rule.getID()));
        if (existingId != null && existingId.equals(rule.getID())) {
          continue;
        }
        
        if (rule.getQueues().size() > 1) {
          // Rule is shared with other queues so only remove this queue from it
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
    // Only NAME rules are searched; STREAM_NAME rules keep the engine. The rule fields are read
    // straight from columns 1, 4 and 5 instead of building a full rule object.
    try (ResultSet rs = db_.getEngineAssignRules(FMEEngineAssignRuleType.NAME.asInteger())) {
      while (rs.next()) {
        UUID id = db_.getUuid(rs, 1);
        String rule = rs.getString(4);
        boolean enabled = rs.getBoolean(5);
        List<String> engines = QueueControlUtils.decodeEngineNameRule(rule);
        if (engines.removeAll(engineNames)) {
          db_.updateEngineAssignRuleExp(QueueControlUtils.encodeEngineNameRule(engines), id);
          if (enabled && engines.size() == 0) {
            db_.updateEngineAssignRuleIsEnabled(false, id);
          }
        }
      }
    }
  }

  public void removeRepositoryFromRepositoryRules(String repositoryName) throws FMEServerException {
    // Public single-name entry point that runs the list helper inside its own execute call.
    execute(() -> {
      removeRepositoryFromRepositoryRules(Collections.singletonList(repositoryName));
    });
  }
  
  private void disableJobRouteRulesWithNoQueue() throws SQLException {
    try (ResultSet rs = db_.getJobRouteRulesEnabled()) {
      while (rs.next()) {
        UUID id = db_.getUuid(rs, 1);
        String queue = rs.getString(5);
        // StringUtils.isEmpty treats both a null and an empty queue name as missing.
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
        // A rule is disabled if its own expression names the deleted queue, as judged by
        // FMEEngineRuleEvaluator, or if it has no queue rows left.
        if (FMEEngineRuleEvaluator.isQueuePropertyEngineRule(type, rule, deletedQueue)) {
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
  
  private UUID getLegacyJobRouteRuleId(long tagId) throws SQLException {
	  // Only the first linked id is used; the method returns null when the tag has no repository
	  // rule link.
	  try (ResultSet rsId = db_.getLegacyJobRouteRuleIdByTagId(tagId)) {
	      if (rsId.next()) {
	        return db_.getUuid(rsId, 1);
	      }
	  }
      return null;
  }
  
  private Long getJobRouteRuleOrderId(UUID id) throws SQLException {
    // A null result means the link points at a rule row that is not present, which
    // setJobRoutingRule treats as a case of its own.
    try (ResultSet rsRule = db_.getJobRouteRuleById(id)) {
      if (rsRule.next()) {
        return rsRule.getLong(6);
      }
    }
    return null;
  }
  
  /**
   * The cases are as follows. With a link and an existing row, an empty list deletes the row and a
   * non-empty list rewrites it enabled for this tag. With a link but no row, a non-empty list
   * re-inserts the rule under the linked id. With no link, a non-empty list creates a random-id
   * rule and then its link. For example, a new tag with [r1] gets a fresh rule encoding [r1] plus
   * a link.
   */
  private void setJobRoutingRule(String queue, String ruleName, FMEJobRoutingRuleType type, List<String> repositories) throws SQLException, FMEServerException {
    long tagId = getIdForTagByName(queue);
    UUID existingId = getLegacyJobRouteRuleId(tagId);
    if (existingId != null) {
    	Long orderId = getJobRouteRuleOrderId(existingId);
      if (orderId != null) {
    	  if (repositories == null || repositories.isEmpty()) {
    		  // Rule has no repositories so deleting it
    	      db_.deleteJobRouteRuleById(existingId);
    	  } else {
    		  // Rule needs update
    	      db_.updateJobRouteRule(existingId, ruleName, type.asInteger(), QueueControlUtils.encodeRepositoryRule(repositories), tagId, true);
    	  }
      } else {
    	  if ((repositories == null || repositories.isEmpty())) {
    		  // Rule should not have repositories so do nothing
    		  return; 
    	  }
    	  db_.insertJobRouteRule(existingId, ruleName, type.asInteger(), QueueControlUtils.encodeRepositoryRule(repositories), tagId, true);
      }
    } else {
  	  if ((repositories == null || repositories.isEmpty())) {
		  return; // Rule should not have repositories so do nothing
  	  }
  	  // Rule + legacy rule need to be created
      final UUID id = UUID.randomUUID();
      db_.insertJobRouteRule(id, ruleName, type.asInteger(), QueueControlUtils.encodeRepositoryRule(repositories), tagId, true);
      // Create old-order legacy rule type (for backwards compatibility).
      db_.insertLegacyJobRouteRule(tagId, id);
    }
  }
  
  private void setEngineAssignmentNameRule(String queue, String ruleName, List<String> engineNames) throws SQLException, FMEServerException {
    // NAME-type form of setEngineAssignmentRule; callers that need STREAM_NAME call the general
    // method directly.
    setEngineAssignmentRule(queue, ruleName, FMEEngineAssignRuleType.NAME, engineNames);
  }
  
  private UUID getLegacyEngineAssignRuleId(long tagId) throws SQLException {
    // Only the first linked id is used; the method returns null when the tag has no engine rule
    // link.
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
  
  public void removeEngineFromStreamRule(String queue, String engineName) throws FMEServerException {
    execute(() -> {
      // Unknown queues throw NOT_FOUND. Only a linked STREAM_NAME rule is changed: one occurrence
      // of the engine is removed, and the rule is rewritten enabled even if its list is now empty.
      final UUID existingId = getLegacyEngineAssignRuleId(getIdForTagByName(queue));
      if (existingId != null) {
        List<String> assignedEngines = new ArrayList<>();
        try (ResultSet rsRules = db_.getEngineAssignRuleById(existingId)) {
          if (rsRules.next()) {
            String ruleName = rsRules.getString(2);
            FMEEngineAssignRuleType type = FMEEngineAssignRuleType.convertType(rsRules.getInt(3));
            if (type == FMEEngineAssignRuleType.STREAM_NAME) {
              assignedEngines = QueueControlUtils.decodeEngineNameRule(rsRules.getString(4));
              assignedEngines.remove(engineName); // Remove engine name from reassigned queues 
              db_.updateEngineAssignRule(existingId, ruleName, type.asInteger(), QueueControlUtils.encodeEngineNameRule(assignedEngines), true);
            }
          }
        }
      }
    });
  }
  
  /**
   * Same case table as setJobRoutingRule. Here the row check uses engineAssignRuleExistsHelper,
   * and both create paths also insert the rule-to-queue row for this queue. The update path leaves
   * the rule's queue rows unchanged and always sets enabled to true.
   */
  private void setEngineAssignmentRule(String queue, String ruleName, FMEEngineAssignRuleType type, List<String> engineNames) throws SQLException, FMEServerException {
    final long tagId = getIdForTagByName(queue);
    final UUID existingId = getLegacyEngineAssignRuleId(tagId);
    if (existingId != null) {
      if (engineAssignRuleExistsHelper(existingId)) {
    	  if (engineNames == null || engineNames.isEmpty()) {
    		  // Rule has no engines so deleting it
    	      db_.deleteEngineAssignRuleById(existingId);
    	  } else {
    		  // Rule needs update
    	      db_.updateEngineAssignRule(existingId, ruleName, type.asInteger(), QueueControlUtils.encodeEngineNameRule(engineNames), true);
    	  }
      } else {
    	  if (engineNames == null || engineNames.isEmpty()) {
    	  	  // Rule should not have engines so do nothing
    		  return; 
    	  }
    	  // Rule needs to be created for the existing legacy rule
          db_.insertEngineAssignRule(existingId, ruleName, type.asInteger(), QueueControlUtils.encodeEngineNameRule(engineNames), true);
          // Also insert this rule into the queues to rules DB
          db_.insertEngineAssignRuleQueue(existingId, queue);
      }
    } else {
  	  if (engineNames == null || engineNames.isEmpty()) {
		  return; // Rule should not have engines so do nothing
  	  }
  	  // Rule + legacy rule need to be created
      final UUID id = UUID.randomUUID();
      db_.insertEngineAssignRule(id, ruleName, type.asInteger(), QueueControlUtils.encodeEngineNameRule(engineNames), true);
      //Insert this rule into the queues to rules DB
      db_.insertEngineAssignRuleQueue(id, queue);
      // Create old-order legacy rule type (for backwards compatibility).
      db_.insertLegacyEngineAssignRule(tagId, id);
    }
  }

  /**
   * @param tagName Name of the tag
   * @return List of assigned repositories through the outgoing repository rules
   */
  private List<String> getLinkedAssignedRepositories(String tagName) throws SQLException, FMEServerException {
    // Reads only the linked rule, whether or not it is enabled. Rules that are not REPOSITORY
    // type, and tags without a link, give an empty mutable list.
    try (ResultSet rsId = db_.getLegacyJobRouteRuleIdByTagId(getIdForTagByName(tagName))) {
      if (rsId.next()) {
        final UUID id = db_.getUuid(rsId, 1);
        try (ResultSet rsRule = db_.getJobRouteRuleById(id)) {
          if (rsRule.next()) {
            if (rsRule.getInt(3) == FMEJobRoutingRuleType.REPOSITORY.asInteger()) {
              return QueueControlUtils.decodeRepositoryRule(rsRule.getString(4));
            }
          }
        }
      }
    }
    return new ArrayList<>();
  }
  
  /**
   * @param tagName Name of the tag
   * @return List of assigned repositories through ENABLED outgoing repository rules
   */
  private List<String> getAssignedRepositories(String tagName) throws SQLException {
    List<String> assignedRepositories = new ArrayList<>();
    // Unlike the linked lookup, this merges every enabled repository rule targeting the tag, with
    // duplicates dropped in first-seen order.
    try (ResultSet rsRules = db_.getJobRouteRepositoryRulesEnabledByTagName(tagName)) {
      while (rsRules.next()) {
        String decodedRule = rsRules.getString(4); // Encoded repository names concatenated together by a delimiter
        List<String> decodedRepositoryNames = QueueControlUtils.decodeRepositoryRule(decodedRule);
        for (String decodedRepositoryName : decodedRepositoryNames) {
          // Remove any duplicates
          if (!assignedRepositories.contains(decodedRepositoryName)) {
            assignedRepositories.add(decodedRepositoryName);
          }
        }
      }
    }
    return assignedRepositories;
  }
  
  /**
   * The NOT_FOUND thrown here is why every rule setter and count helper needs the tag row to exist
   * first.
   */
  private long getIdForTagByName(String tagName) throws SQLException, FMEServerException {
    try (ResultSet rs = db_.getTagIdByName(tagName)) {
      if (rs.next()) {
        return rs.getLong(1);
      }
      throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResJRErrorGettingTag, tagName));
    }
  }
  
  /**
   * Returns empty instead of throwing, so the import paths can store -1 for a queue this server
   * does not have.
   */
  private Optional<Long> getIdForTag(String tagName) throws SQLException {
    try (ResultSet rs = db_.getTagIdByName(tagName)) {
      if (rs.next()) {
        return Optional.of(rs.getLong(1));
      }
      return Optional.empty();
    }
  }
  
  private IFMEJobRouterTag getJobRouterTagFromTagName(String tagName) throws SQLException, FMEServerException {
    return getJobRouterTagFromTagName(tagName, false);
  }
  
  private IFMEJobRouterTag getJobRouterTagFromTagName(String tagName, boolean isSummary) throws SQLException, FMEServerException {
    String tagDescription = null;
    List<String> reposAssociations = null;
    List<String> engineAssociations = null;

    // Column layout of getTagByName: 2 description, 3 priority, 4 default flag, 5 type.
    try (ResultSet rs = db_.getTagByName(tagName)) {
      if (!rs.next()) {
        throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResJRErrorGettingTag, tagName));
      }
  
      int priority = rs.getInt(3);
      boolean isDefault = rs.getBoolean(4);
      FMEJobRouterTagType tagType = FMEJobRouterTagType.fromInteger(rs.getInt(5));
  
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
   * Returns null when no default tag row exists; callers pass that value on unchecked.
   */
  private String getDefaultTagName() throws SQLException {
    String tagName = null;
    try (ResultSet rs = db_.getDefaultTag()) {
      if (rs.next()) {
        tagName = rs.getString(1);
      }
      
      return tagName;
    }
  }
    
  /**
   * Old engines come from the linked rule, while old repositories come from all enabled rules. The
   * delta is: engines to remove = old minus new; engines to update = all new ones if the priority
   * changed, else new minus old; repositories for the default tag = old minus new. For example,
   * old [a, b], new [b, c] and the same priority give remove [a] and update [c]; a changed
   * priority gives update [b, c].
   */
  private void computeDeltas(JobRouterDelta delta, String tagName, IFMEJobRouterTag newTag) throws SQLException, FMEServerException {
    List<String> oldEnginesForTag = getLinkedAssignedEngines(tagName);
    List<String> newEnginesForTag = newTag.getEngineAssociations();
    
    IFMEJobRouterTag oldTag = getJobRouterTagFromTagName(tagName);
    List<String> oldReposForTag = oldTag.getRepositoryAssociations();
    List<String> newReposForTag = newTag.getRepositoryAssociations();
    
    List<String> actualEnginesToRemove = new ArrayList<>(oldEnginesForTag);
    List<String> actualReposToRemove = new ArrayList<>(oldReposForTag);
    
    boolean priorityChanged = newTag.getPriority() != oldTag.getPriority();
    List<String> actualEnginesToUpdate;
    if (priorityChanged) {
      // If priority changed then we have to update all engines; otherwise only the ones that were added
      actualEnginesToUpdate = new ArrayList<>(newEnginesForTag);
      
    } else {
      actualEnginesToUpdate = new ArrayList<>(newEnginesForTag);
      actualEnginesToUpdate.removeAll(oldEnginesForTag);
    }
    
    // removeAll works on copies, so the new tag's lists and the loaded old lists stay unchanged.
    actualEnginesToRemove.removeAll(newEnginesForTag);
    actualReposToRemove.removeAll(newReposForTag);
    
    delta.enginesToRemoveFromTag = actualEnginesToRemove;
    delta.enginesToUpdateToTag = actualEnginesToUpdate;
    delta.reposToAddToDefault = actualReposToRemove;
}
  
  /**
   * With a null engine this counts every tag of every type. With an engine it counts only
   * readable-type tags whose associations contain it, loading each tag in full, so an engine
   * listed only by stream tags counts 0.
   */
  private long getNumTagsForEngineHelper(final String engine) throws SQLException, FMEServerException {
    if (engine == null) {
      // Without an engine filter the optimized count query can be used
      try (ResultSet rs = db_.getNumTags(null)) {
        if (rs.next()) {
          return rs.getLong(1);
        } else {
          throw new FMEServerException(resBundle_.getMessage(kResJRUnableToGetNumTags));
        }
      }
    }
    long numTags = 0L;

    try (ResultSet rsTags = db_.getAllTagNames(kReadableTagTypes)) {
      while (rsTags.next()) {
        IFMEJobRouterTag tag = getJobRouterTagFromTagName(rsTags.getString(1));
        if (filterOkay(tag, engine, null)) {
          numTags++;
        }
      }
    }
    return numTags;
  }

  /**
   * Used by the listing methods to reject an unknown repository filter with UNPROCESSABLE_REQUEST
   * before any tags are read.
   */
  private void checkRepositoryExists(final String repository) throws SQLException, FMEServerException {
    if (!db_.getRepositoryExists(repository))
      throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, resBundle_.getMessage(kResRepNotExist, repository));
  }
}
