package com.lanbeto.platform;

import java.util.Collections;
import java.util.HashSet;

/**
 * Used to specify where an {@link NativeRuntime#extent(String, QueryScope, LockMode)} or {@link KeyQuery#find(QueryScope, LockMode)}
 * should obtain its objects. The default, QueryScope.QUERY_LOCAL, indicates that only objects on
 * the local node should be included in the query. If you intend to query for objects on more
 * than a single node, use QueryScope.QUERY_CLUSTER.  This will search every node
 * within which the type you wish to query exists.  Finally, if you wish to query only specific
 * nodes in your scope, you may instantiate a QueryScope and add one or more nodes to
 * it.
 */
public final class QueryScope
{

    /*
     * Controls how the remote query validates the nodes
     * it was requested to search.
     */
    public enum AuditMode
    {
        AUDIT_NODE_LIST,          // Only the node list itself is audited
        /**
         * The modes are cumulative: each later mode adds a check on top of the earlier ones in
         * audit.
         */
        AUDIT_DISTRIBUTION,       // Also requires distributed query processing
                                  // on this node
        AUDIT_NODES_ACTIVE        // Also requires all the nodes in the list to be active
    }
    
    /**
     * A turnkey scope that restricts queries to objects on the local node.
     */
    public final static QueryScope QUERY_LOCAL = new QueryScope(Scope.LOCAL);

    /**
     * A turnkey scope that queries all nodes within the cell.  All domains on each node are
     * searched, if the domain within which the type specified in the query exists.
     */
    public final static QueryScope QUERY_CLUSTER = new QueryScope(Scope.CLUSTER);

    /**
     * Default Constructor.  Allow setting remote nodes prior to creating an "extent" object or a
     * QueryScope object.
     */
    public QueryScope()
    {
        // Only USER scopes may be changed; the reserved LOCAL and CLUSTER scopes reject every
        // mutator through checkUser.
        m_scope = Scope.USER;
        m_auditMode = AuditMode.AUDIT_NODE_LIST;
    }

    /**
     * Constructor.
     * @param remoteNodes An array of one or more node names, which should be queried
     * when performing extent or key query operations using this scope.
     */
    public QueryScope(final String[] remoteNodes)
    {
        // The nodes go into a HashSet, so duplicate names collapse to one; for example,
        // {"a","a","b"} keeps 2 nodes. A null array throws NullPointerException.
        Collections.addAll(m_remoteNodes, remoteNodes);
        m_scope = Scope.USER;
        m_auditMode = AuditMode.AUDIT_NODE_LIST;
    }

    /**
     * Add a node to the list of remote nodes queried when the scope object is used.
     * @param nodeName The node to be added to the list, in Domain::Node format.
    * @throws UnsupportedOperationException If this scope is one of the reserved scope objects provided.
     */
    public void addNode(final String nodeName)
        throws UnsupportedOperationException
    {
        checkUser();
        // Adding a node that is already present leaves the set unchanged.
        m_remoteNodes.add(nodeName);
    }

    /**
     * Remove a node from the list of remote nodes queried when the scope object is used.
     * @param nodeName The node to be removed from the list, in Domain::Node format.  If the node
     * is not in the list, the call is ignored.
     * @throws UnsupportedOperationException If this scope is one of the reserved scope objects provided.
     */
    public void removeNode(final String nodeName)
        throws UnsupportedOperationException
    {
        checkUser();
        m_remoteNodes.remove(nodeName);
    }

    /**
    * Return the list of nodes defined for this scope object.
    * @return An array of one or more node names, in Domain::Node format.
    */
    public String[] getNodes()
    {
        // The order is that of the HashSet, so it is not necessarily the insertion order.
        return m_remoteNodes.toArray(new String[0]);
    }

    /**
     * Method to set restriction level to be imposed upon nodes of the object's query scope.
     * The checks can range from just an audit of nodes being in the list, to all nodes
     * in the query scope being active, to all nodes in the query scope being part of a
     * Conduit install. 
     * @param auditMode An AuditMode indicating a restriction to be imposed on the nodes  
     * found in the object's query scope. 
     * @throws UnsupportedOperationException If this scope is one of the reserved scope objects provided.
     */
    public void setAuditMode(final AuditMode auditMode)
        throws UnsupportedOperationException
    {
        checkUser();
        m_auditMode = auditMode;
    }

    /**
     * Method to return restriction level imposed on nodes of a query scope.
     * @return AuditMode indicating a restriction to be imposed on the nodes
     * found in the object's query scope.
     * @throws UnsupportedOperationException If this scope is one of the reserved scope objects provided.
     */
    public AuditMode getAuditMode()
        throws UnsupportedOperationException
    {
        // Even this read throws for the reserved scopes, which always use AUDIT_NODE_LIST.
        checkUser();
        return m_auditMode;
    }

    // Private implementation
    enum Scope
    {
        LOCAL,
        CLUSTER,
        USER
    }

    Scope getScope()
    {
        return m_scope;
    }

    // Throw if not a user defined scope object
    void checkUser()
     throws UnsupportedOperationException
    {
        // Identity of the shared constants is not checked, only the scope kind; a USER scope built
        // by either public constructor passes.
        if (m_scope != Scope.USER) throw new UnsupportedOperationException();
    }

    // Audit the node list, throwing IllegalArgumentException if there's
    // a problem.
    void audit()
    {
        if (m_scope != Scope.USER)
        {
            // Reserved scopes never hold nodes: they are built only by the private constructor,
            // and addNode rejects them.
            assert(m_remoteNodes.isEmpty());
            return;
        }
        // A user scope must name at least one node, even if every node was removed after
        // construction.
        if (m_remoteNodes.isEmpty())
        {
            throw new IllegalArgumentException(
                "The node array must have at least one entry");
        }
        for (String node : m_remoteNodes)
        {
            if (node.isEmpty())

            {
                throw new IllegalArgumentException("Empty node in list");
            }
        }
        
        // Both stricter modes need distributed query processing on this node; extent initializes
        // it before calling audit.
        if (m_auditMode == AuditMode.AUDIT_DISTRIBUTION || 
            m_auditMode == AuditMode.AUDIT_NODES_ACTIVE)
        {
            if (ManagedObject.m_distributedQuery == null)
            {
                // This is raised as ResourceUnavailableException, not IllegalArgumentException, so
                // callers can tell a node setup problem from a bad node list.
                throw new ResourceUnavailableException(
                    "Distributed query processing not available on this node");
            }
            
            if (m_auditMode == AuditMode.AUDIT_NODES_ACTIVE)
            {
                // Only AUDIT_NODES_ACTIVE asks the remote side to confirm that every listed node
                // is active.
                ManagedObject.m_distributedQuery.validateNodesActive(this);
            }
        }
    }

    /**
     * Used only for QUERY_LOCAL and QUERY_CLUSTER; these start with an empty node set and the
     * default audit mode.
     */
    private QueryScope(final Scope scope)
    {
        m_scope = scope;
        m_auditMode = AuditMode.AUDIT_NODE_LIST;
    }

    private Scope m_scope;
    private HashSet<String> m_remoteNodes = new HashSet<String>();
    private AuditMode m_auditMode;
}
