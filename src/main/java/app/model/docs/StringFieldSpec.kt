package app.model.docs

/**
 * 简单文本规则容器
 */
class StringFieldSpec : FormField<String, String>()
