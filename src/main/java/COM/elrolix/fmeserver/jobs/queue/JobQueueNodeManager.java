/*
 * Stores queue nodes as database rows through the db_ accessor. Each public method is synchronized
 * on this manager and runs its work inside execute, passing a Transaction or
 * TransactionWithoutReturn lambda. Names are checked with FMEServerUtils.isLegalName on add and
 * update. Duplicate names on add raise CONFLICT, and unknown names on remove or get raise
 * NOT_FOUND. The first node inserted is stored active at position 0, and each later one is stored
 * inactive at a position equal to the node count before insertion.
 */
package COM.elrolix.fmeserver.jobs.queue;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.management.transformation.FMEQueueNodeInfo;
import COM.elrolix.fmeserver.api.management.transformation.IFMEQueueNodeInfo;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Manages the queue node records stored in the database.
 */
public class JobQueueNodeManager extends ManagerBase
        implements IFMEServerInternalConstants, IJobQueueNodeManager
{
    /**
     * Failover position given to the first node added, which is also the node stored active.
     */
    public static final int kFirstQueuePosition = 0;

    public JobQueueNodeManager(FMEServerDBConnectionPool dbConnectionPool,
                               MessageLogger messageLogger,
                               IFMEResourceBundle resourceBundle)
    {
        super(dbConnectionPool, messageLogger, resourceBundle);
    }


    @Override
    public synchronized void addQueueNode(final IFMEQueueNodeInfo queueNode)
            throws FMEServerException
    {
        // The duplicate check, name check, count and insert all run inside one execute call while
        // this manager's lock is held.
        execute((TransactionWithoutReturn) () ->
                addQueueNodeHelper(queueNode));
    }

    @Override
    public synchronized void updateQueueNode(final IFMEQueueNodeInfo queueNode)
            throws FMEServerException
    {
        final String name = queueNode.getName();

        // The name is validated before execute runs, so an illegal name fails without any database
        // work. The quoted character list only fills in the error message.
        if (!FMEServerUtils.isLegalName(name)) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                    resBundle_.getMessage(kResRepContainsInvalidCharacter,
                            new Object[]{name, "\\/:*?\"<>|&='+%#"}));
        }

        // Writes the node's host, port, active flag and failover order as given. No existence
        // check is made here, unlike in removeQueueNode and getQueueNode.
        execute((TransactionWithoutReturn) () ->
                db_.updateQueueNodeByName(name,
                                          queueNode.getHost(),
                                          queueNode.getPort(),
                                          queueNode.getIsActive(),
                                          queueNode.getFailoverOrder()));
    }

    @Override
    public synchronized void removeQueueNode(final String name)
            throws FMEServerException
    {
        execute((TransactionWithoutReturn) () ->
        {
            // A missing name raises NOT_FOUND before any delete is attempted.
            if (!queueNodeExistsHelper(name)) {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                        resBundle_.getMessage(kResTxMgrQueueNodeNotExist,
                                new Object[]{name}));
            }

            db_.deleteQueueNodeByName(name);
        });
    }

    @Override
    public synchronized IFMEQueueNodeInfo getActiveQueueNode()
            throws FMEServerException
    {
        return (IFMEQueueNodeInfo) execute((Transaction) () ->
        {
            // Only the first row is read. If several rows are flagged active, whichever one the
            // query returns first is used, and no active row yields null.
            try (ResultSet results = db_.getQueueNodeByIsActive(true)) {
                if (!results.next()) {
                    return null;
                }
                return getQueueNodeHelper(results);
            }
        });
    }


    @Override
    public synchronized IFMEQueueNodeInfo getQueueNode(final String name)
            throws FMEServerException
    {
        return (IFMEQueueNodeInfo) execute((Transaction) () ->
        {
            // Checks existence first so an unknown name raises NOT_FOUND. The null return below
            // only covers a second query that finds no row.
            if (!queueNodeExistsHelper(name)) {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                        resBundle_.getMessage(kResTxMgrQueueNodeNotExist,
                                new Object[]{name}));
            }

            try (ResultSet results = db_.getQueueNodeByName(name)) {
                if (!results.next()) {
                    return null;
                }
                return getQueueNodeHelper(results);
            }
        });
    }

    @Override
    public synchronized List<IFMEQueueNodeInfo> getQueueNodes()
            throws FMEServerException
    {
        return (List<IFMEQueueNodeInfo>) execute((Transaction) () ->
        {
            // Yields an empty list when no rows are stored.
            try (ResultSet results = db_.getQueueNodes()) {
                return extractQueueNodesFromResultSet(results);
            }
        });
    }

    @Override
    public synchronized boolean queueNodeExists(final String name)
            throws FMEServerException
    {
        // The cast unboxes the Object returned by execute into a primitive boolean.
        return (boolean) execute((Transaction) () -> queueNodeExistsHelper(name));
    }


    // Helper methods -----------------------------------------------------------------------------

    private void addQueueNodeHelper(IFMEQueueNodeInfo queueNode)
            throws SQLException, FMEServerException
    {
        final String name = queueNode.getName();

        // The duplicate check runs before the name check, so an existing name that is also illegal
        // reports CONFLICT rather than UNPROCESSABLE_REQUEST.
        if (queueNodeExistsHelper(name)) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.CONFLICT,
                    resBundle_.getMessage(kResTxMgrQueueNodeExist,
                            new Object[]{name}));
        }

        if (!FMEServerUtils.isLegalName(name)) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                    resBundle_.getMessage(kResRepContainsInvalidCharacter,
                            new Object[]{name, "\\/:*?\"<>|&='+%#"}));
        }

        // The count of existing rows doubles as the new node's position. For example, with two
        // rows already stored the count is 2, so the new node is inserted inactive at position 2.
        final int lastQueuePosition = getIntFromLong(getNumQueueNodesHelper());

        // The first node added becomes the active one
        if (lastQueuePosition > 0) {
            // Later nodes are stored inactive, whatever queueNode.getIsActive() and
            // queueNode.getFailoverOrder() hold.
            db_.insertQueueNode(name,
                                queueNode.getHost(),
                                queueNode.getPort(),
                                false,
                                lastQueuePosition);
        }
        else {
            db_.insertQueueNode(name,
                                queueNode.getHost(),
                                queueNode.getPort(),
                                true,
                                kFirstQueuePosition);
        }
    }

    private boolean queueNodeExistsHelper(String name)
            throws SQLException
    {
        // True when at least one row has this name. Try-with-resources closes the ResultSet either
        // way.
        try (ResultSet rs = db_.getQueueNodeByName(name)) {
            return rs.next();
        }
    }

    private List<IFMEQueueNodeInfo>
    extractQueueNodesFromResultSet(ResultSet rs)
            throws SQLException
    {
        List<IFMEQueueNodeInfo> queueNodes = new ArrayList<>();

        while (rs.next()) {
            queueNodes.add(getQueueNodeHelper(rs));
        }

        return queueNodes;
    }

    private IFMEQueueNodeInfo getQueueNodeHelper(ResultSet rs)
            throws SQLException
    {
        // Reads columns 2 through 6 by position and skips column 1. Every queue-node query must
        // therefore return its fields in the order the FMEQueueNodeInfo constructor takes them.
        return new FMEQueueNodeInfo(rs.getString(2),
                                    rs.getString(3),
                                    rs.getInt(4),
                                    rs.getBoolean(5),
                                    rs.getInt(6));
    }

    private long getNumQueueNodesHelper()
            throws SQLException, FMEServerException
    {
        try (ResultSet rs = db_.getNumQueueNodes()) {
            // A count query that returns no row is reported as an FMEServerException rather than
            // read as zero.
            if (!rs.next()) {
                throw new FMEServerException(
                        resBundle_.getMessage(kResTxMgrUnableGetNumberQueueNodes, new Object[0]));
            }
            return rs.getLong(1);
        }
    }

    /**
     * Narrows the boxed count with intValue; values above Integer.MAX_VALUE keep only their low 32
     * bits.
     */
    private int getIntFromLong(Long num)
    {
        return num.intValue();
    }
}
