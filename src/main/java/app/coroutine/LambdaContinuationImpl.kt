/*
 * Gives suspend lambdas a fixed arity for FunctionBase and a lambda-style string form.
 */
package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.jvm.internal.FunctionBase
import kotlin.jvm.internal.Reflection

/**
 * Base class for suspend lambdas, carrying their arity.
 */
internal abstract class LambdaContinuationImpl(private val _arity: Int, completion: Continuation<Any?>?)
    : ContinuationImpl(completion),
    FunctionBase<Any?> {
    public override val arity: Int
        get() = _arity

    /**
     * A lambda with no completion prints as a lambda, not as a stack position.
     */
    override fun toString(): String = if (completion == null) Reflection.renderLambdaToString(this) else super.toString()
}
