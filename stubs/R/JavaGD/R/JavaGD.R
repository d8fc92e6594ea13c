# Stand-in for JavaGD() of the R package JavaGD, which no package registry here serves.
# Like the real device it creates an object of the Java class named in JAVAGD_CLASS_NAME
# (default org/rosuda/javaGD/GDInterface) and opens it with gdOpen(width, height). The drawing
# itself goes to a null device (pdf(NULL)) standing in for the Java device, so plot code runs
# without error but the Java panel stays blank. Returns the number of the new device.
JavaGD <- function(name = "JavaGD", width = 400, height = 300, ps = 12) {
    rJava::.jinit()
    cls <- Sys.getenv("JAVAGD_CLASS_NAME", "org/rosuda/javaGD/GDInterface")
    dev <- rJava::.jnew(cls)
    rJava::.jcall(dev, "V", "gdOpen", as.numeric(width), as.numeric(height))
    grDevices::pdf(NULL, width = width / 72, height = height / 72, pointsize = ps)
    invisible(grDevices::dev.cur())
}
