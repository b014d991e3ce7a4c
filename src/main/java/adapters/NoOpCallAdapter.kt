package adapters

import f0.b_2

/**
 * Overrides nothing, so every member of b_2 keeps its inherited behaviour.
 */
class NoOpCallAdapter<T> : b_2<T>
