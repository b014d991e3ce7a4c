/*
 * Orders transaction steps by ascending order number; both arguments must be
 * BinderTransaction.Step, or the cast throws.
 */
package app.conversation

import app.model.BinderTransaction
import java.util.Comparator

class SignerOrderComparator<T> :
  Comparator<Any> {
  override fun compare(s1: Any, s2: Any): Int {
    val step1 = s1 as BinderTransaction.Step
    val step2 = s2 as BinderTransaction.Step
    // Steps numbered 1 and 3 compare negative, so step 1 sorts first.
    return compareValues(step1.orderNumber, step2.orderNumber)
  }
}
