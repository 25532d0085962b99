// Stand-in for the monitoring framework's relationship types (com.garterel.exuno.result) that
// ExUnoRelationship.kt, a file of the plug-in's first commit, implements and builds on.
package com.garterel.exuno.result

interface IRelationship {
    enum class Type { PARENT_CHILD, COMPANIONS }
    enum class Role { PARENT, CHILD, COMPANION }

    val type: Type
    val resourceOneId: String
    val resourceOneRole: Role
    val resourceTwoId: String
    val resourceTwoRole: Role
    val resourceOneType: String
    val resourceTwoType: String

    fun equals(other: IRelationship): Boolean
    fun toString(spaces: Int): String
}

/**
 * One side of a relationship, compared by id and type.
 */
data class RelationshipResource(val id: String, val type: String) {
    constructor(resource: IResource) : this(resource.uniqueId, resource.type)
}

/**
 * One side of a relationship with a role that has not yet been checked against the relationship type.
 */
class UnsafeRelationshipResource(val role: IRelationship.Role, val resource: RelationshipResource) {
    constructor(role: IRelationship.Role, resource: IResource) : this(role, RelationshipResource(resource))
}

/**
 * The value form of a relationship: a parent and a child, or two companions.
 */
sealed class InternalRelationship {
    data class ParentChild(val parent: RelationshipResource, val child: RelationshipResource) : InternalRelationship()
    data class Companions(val one: RelationshipResource, val two: RelationshipResource) : InternalRelationship()
}

/**
 * Puts the two sides in place by their roles; roles that do not fit [type] are refused.
 */
fun toInternalRelationship(type: IRelationship.Type,
                           one: UnsafeRelationshipResource,
                           two: UnsafeRelationshipResource): InternalRelationship {
    val roles = one.role to two.role
    return when {
        type == IRelationship.Type.PARENT_CHILD && roles == (IRelationship.Role.PARENT to IRelationship.Role.CHILD) ->
            InternalRelationship.ParentChild(one.resource, two.resource)
        type == IRelationship.Type.PARENT_CHILD && roles == (IRelationship.Role.CHILD to IRelationship.Role.PARENT) ->
            InternalRelationship.ParentChild(two.resource, one.resource)
        type == IRelationship.Type.COMPANIONS && roles == (IRelationship.Role.COMPANION to IRelationship.Role.COMPANION) ->
            InternalRelationship.Companions(one.resource, two.resource)
        else -> throw IllegalArgumentException("Roles ${one.role} and ${two.role} do not fit a $type relationship.")
    }
}

fun IRelationship.toInternalRelationship(): InternalRelationship =
    toInternalRelationship(type,
                           UnsafeRelationshipResource(resourceOneRole, RelationshipResource(resourceOneId, resourceOneType)),
                           UnsafeRelationshipResource(resourceTwoRole, RelationshipResource(resourceTwoId, resourceTwoType)))
