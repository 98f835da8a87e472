page for the result
