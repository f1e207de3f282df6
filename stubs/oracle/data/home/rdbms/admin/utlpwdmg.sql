-- Stand-in Oracle: the password verify function script of the home (only checked as a file).
ALTER PROFILE DEFAULT LIMIT PASSWORD_VERIFY_FUNCTION verify_function;
