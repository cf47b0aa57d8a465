// Stands in for the tracker platform's REST framework (gap): marks a JAX-RS resource serving entities of T.
package jetbrains.gap.resource

interface Resource<T : Entity>
