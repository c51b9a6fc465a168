package cyvodor.webschool.New

/** An id with its name, such as a fee term. */
data class BaseModel(val id: Int, val name: String)
