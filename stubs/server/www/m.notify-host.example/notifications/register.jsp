OK: device registered at <%= System.currentTimeMillis() %>
