// Placeholder for the Open Measurement service script; the OMID stand-in in stubs/ only needs its text.
var omidServiceScript = "placeholder";
