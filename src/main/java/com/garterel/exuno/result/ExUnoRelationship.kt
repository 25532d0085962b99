package com.garterel.exuno.result

import com.garterel.exuno.common.indent

/**
 * An [IRelationship] implementation backed by an [InternalRelationship].
 */
class ExUnoRelationship : IRelationship {
    /**
     * Derived from the sealed internal form on every read, so type and roles can never disagree
     * with the stored resources.
     */
    override val type: IRelationship.Type
        get() = when(internalRelationship) {
            is InternalRelationship.ParentChild -> IRelationship.Type.PARENT_CHILD
            is InternalRelationship.Companions -> IRelationship.Type.COMPANIONS
        }
    override val resourceOneId: String
        get() = one.id
    /**
     * A parent-child relationship always reports the parent first; companions report COMPANION on
     * both sides.
     */
    override val resourceOneRole: IRelationship.Role
        get() = when(internalRelationship) {
            is InternalRelationship.ParentChild -> IRelationship.Role.PARENT
            is InternalRelationship.Companions -> IRelationship.Role.COMPANION
        }
    override val resourceTwoId: String
        get() = two.id
    override val resourceTwoRole: IRelationship.Role
        get() = when(internalRelationship) {
            is InternalRelationship.ParentChild -> IRelationship.Role.CHILD
            is InternalRelationship.Companions -> IRelationship.Role.COMPANION
        }
    override val resourceOneType: String
        get() = one.type
    override val resourceTwoType: String
        get() = two.type

    /**
     * Set exactly once by whichever constructor runs; every public property is computed from it.
     */
    private val internalRelationship: InternalRelationship

    /**
     * Maps the first slot of either variant to one accessor, so id, type and role lookups share a
     * single when.
     */
    private val one: RelationshipResource
        get() =
            when (val relationship = internalRelationship) {
                is InternalRelationship.ParentChild -> relationship.parent
                is InternalRelationship.Companions -> relationship.one
            }

    private val two: RelationshipResource
        get() =
            when (val relationship = internalRelationship) {
                is InternalRelationship.ParentChild -> relationship.child
                is InternalRelationship.Companions -> relationship.two
            }

    /**
     * Constructor for creating an [IRelationship] from two resources in specific roles.
     *
     * @param type The [IRelationship.Type] of the new relationship that is being created.
     * @param resourceOne The first resource that the new relationship contains.
     * @param resourceOneRole The role the [resourceOne] has in the new relationship.
     * @param resourceTwo The second resource that the new relationship contains.
     * @param resourceTwoRole The role the resource [resourceTwo] has in the new relationship.
     */
    @Deprecated(
            "Please use ExUnoRelationship(IRelationship.Type?, IResource?, IResource?)",
            ReplaceWith("ExUnoRelationship(type, resourceOne, resourceTwo)")
    )
    /**
     * Roles are carried into the internal form as given rather than derived from the type, so
     * mismatched roles are passed on to toInternalRelationship unchecked.
     */
    constructor(type: IRelationship.Type?,
                resourceOne: IResource?,
                resourceOneRole: IRelationship.Role?,
                resourceTwo: IResource?,
                resourceTwoRole: IRelationship.Role?) {
        // Any null argument is rejected before building, so the internal relationship never holds
        // a null resource.
        if (type == null || resourceOne == null || resourceTwo == null ||
                resourceOneRole == null || resourceTwoRole == null) {
            throw IllegalArgumentException("Constructor must not include any null parameters.")
        }

        this.internalRelationship = toInternalRelationship(type,
                                                           UnsafeRelationshipResource(resourceOneRole, resourceOne),
                                                           UnsafeRelationshipResource(resourceTwoRole, resourceTwo))
    }

    /**
     * Constructor for creating a relationship when the relationship can be entirely generated with
     * two resources in two defined roles. For example this constructor could be
     * used to create a parent-child relationship when one resource is declared as the parent and
     * the other is declared as the child. This constructor can also be used for creating companion
     * relationships where the caller needs to be able to say what the parameters mean.
     *
     * @param type What kind of relationship the caller wants to make. Only PARENT_CHILD and
     *             COMPANIONS are currently supported.
     * @param parentOrCompanionResource The first resource that is to be put in the relationship.
     *                                  If PARENT_CHILD then it must be the parent. If COMPANIONS
     *                                  then it must be one of the companions.
     * @param childOrCompanionResource The second resource that is to be put in the relationship.
     *                                 If PARENT_CHILD then it must be the child. If COMPANIONS
     *                                 then it must be one of the companions.
     */
    constructor(type: IRelationship.Type?,
                parentOrCompanionResource: IResource?,
                childOrCompanionResource: IResource?) {
        // Nullable parameters keep callers that pass platform types compiling; the null check
        // turns a null into IllegalArgumentException instead of a later NullPointerException.
        if (type == null || parentOrCompanionResource == null || childOrCompanionResource == null) {
            throw IllegalArgumentException("Constructor must not include any null parameters.")
        }

        val one = RelationshipResource(parentOrCompanionResource)
        val two = RelationshipResource(childOrCompanionResource)
        // The when is exhaustive over the enum, so adding a new Type value fails compilation here
        // until it is mapped.
        this.internalRelationship = when (type) {
                                            IRelationship.Type.PARENT_CHILD -> InternalRelationship.ParentChild(one, two)
                                            IRelationship.Type.COMPANIONS -> InternalRelationship.Companions(one, two)
                                        }
    }

    /**
     * Constructor for clearly specifying a parent-child relationship.
     *
     * @param parentResource The resource that is to be treated as the parent. Must not be null.
     * @param childResource The resource that is to be treated as the child. Must not be null.
     */
    constructor(parentResource: IResource?, childResource: IResource?) {
        if (parentResource == null || childResource == null) {
            throw IllegalArgumentException("Constructor must not include any null parameters.")
        }

        // Argument order sets the roles: the first resource is always the parent, the second
        // always the child.
        this.internalRelationship = InternalRelationship.ParentChild(RelationshipResource(parentResource),
                                                                     RelationshipResource(childResource))
    }

    /**
     * Constructor for copying an existing [IRelationship] into this relationship implementation.
     *
     * @param relationship The existing relationship to copy.
     */
    constructor(relationship: IRelationship?) {
        if (relationship == null) {
            throw IllegalArgumentException("Constructor must not include any null parameters.")
        }

        // Converts any IRelationship into the internal form, so equality with the copy compares by
        // value, not by source class.
        this.internalRelationship = relationship.toInternalRelationship()
    }

    internal constructor(internalRelationship: InternalRelationship) {
        this.internalRelationship = internalRelationship
    }

    /**
     * Both sides are compared in internal form, so an ExUnoRelationship equals any IRelationship
     * describing the same resources and roles.
     */
    override fun equals(other: IRelationship) = internalRelationship == other.toInternalRelationship()

    override fun equals(other: Any?): Boolean = when {
        this === other -> true
        // Routes to the typed overload; hashCode below hashes the same internal form.
        other is IRelationship -> equals(other)
        else -> false
    }

    override fun hashCode(): Int = internalRelationship.hashCode()

    override fun toString(): String {
        return toString(0)
    }

    /**
     * For example, spaces 2 gives each of the three lines the indent prefix, with role lines
     * indented four more spaces.
     */
    override fun toString(spaces: Int): String {
        val tabs = indent(spaces)

        // The type line followed by one line per resource role, every line prefixed with the indentation.
        return (listOf("$type Relationship") +
                listOf(Pair(resourceOneRole, one.id), Pair(resourceTwoRole, two.id))
                        .map { (role, id) -> "    $role: $id" })
                .joinToString("\n") { tabs + it }
    }
}
