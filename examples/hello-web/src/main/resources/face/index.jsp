<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<h1>hello.web</h1>
<ul><c:forEach var="i" begin="1" end="3"><li>item ${i}</li></c:forEach></ul>
</body></html>
