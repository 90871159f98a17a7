// Placeholder for the OM validation verification script.
var omidValidationScript = "placeholder";
